/*
 * Used as an RxJava mapping function: it turns an item list into a Single that, on subscription,
 * resolves each item's custom file through the manifest's repository and keeps only the files that
 * exist, in item order.
 */
package wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * The files of the user's custom items; items whose file is gone are left out.
 */
public class PackMapper implements Function<List<Item>, SingleSource<List<File>>> {

    /**
     * kind is accepted but not used.
     */
    public PackMapper(int kind) {
    }

    @Override
    public SingleSource<List<File>> apply(List<Item> items) {
        // fromCallable defers the file lookups until subscription.
        return Single.fromCallable(() -> {
            List<File> files = new ArrayList<>();
            for (Item item : items) {
                File file = Manifest.getInstance().itemsRepository().getCustomItemFile(item);
                if (file.exists()) {
                    files.add(file);
                }
            }
            return files;
        });
    }
}
