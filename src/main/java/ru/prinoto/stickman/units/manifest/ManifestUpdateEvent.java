package ru.prinoto.stickman.units.manifest;

/**
 * Вот такой ивент посылается, когда манифест апдейтится
 * 
 */
public class ManifestUpdateEvent {

}
