package ru.prinoto.stickman.units;

/**
 * Properties related to inverse kinematics
 */
public class IKProperties {
}
