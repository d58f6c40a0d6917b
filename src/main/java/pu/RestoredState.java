package pu;

import frames.FrameModel;

import ou.BonePaperDocument;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;

/**
 * A document and its frames kept across a configuration change; the new screen takes them over.
 */
public class RestoredState {

    public BonePaperActivity activity;
    public BonePaperDocument document;
    public FrameModel history;

    public synchronized void attach(BonePaperActivity host) {
        activity = host;
        if (history != null) {
            host.paperHistory = history;
        }
        host.document = document;
        host.canvas.setDocument(document);
        if (host.framesPanel != null) {
            host.framesPanel.frameModel = host.paperHistory;
            host.framesPanel.onItemsChanged();
        }
    }
}
