package dialogs;

public class AlertDialogShower {

    private final AlertBuilder mBuilder;

    public AlertDialogShower(AlertBuilder builder) {
        mBuilder = builder;
    }

    public void show() {
        mBuilder.build().show();
    }
}
