package ru.prinoto.stickman.expansion;

import com.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service.
 */
public class ExpansionDownloaderService extends DownloaderService {
}
