package dialogs;

/**
 * Builds the dialog an AlertBuilder describes and shows it.
 */
public class AlertDialogShower {

    private final AlertBuilder mBuilder;

    public AlertDialogShower(AlertBuilder builder) {
        mBuilder = builder;
    }

    public void show() {
        mBuilder.build().show();
    }
}
