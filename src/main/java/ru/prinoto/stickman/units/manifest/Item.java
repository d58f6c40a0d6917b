package ru.prinoto.stickman.units.manifest;

import ru.prinoto.stickman.units.manifest.data.IItemsRepository;

import java.io.File;

import ru.prinoto.stickman.StickmanApp;

/**
 * Equality and hash use makeFullName(), not mFullName, so an item compares the same whether or not
 * it is loaded yet.
 */
public class Item implements IItem {

    public static enum TYPE {
        /**
         * Ресурс в локальном паке
         */
        OWN,

        /**
         * Ресурс в common
         */
        COMMON,

        /**
         * Кастомный ресурс
         */
        CUSTOM,

        /**
         * Ресурс в паке на SD
         */
        EXTERNAL
    }

    /**
     * Where the item comes from
     */
    public TYPE mType = TYPE.OWN;

    /**
     * это заглушка.
     * если не заглушка, но в файла, то это когда в сцене присутствует существо, которое больше
     * не доступно в манифесте и тайлах
     */
    public boolean mOrphan = false;

    /**
     * Имя рисунка
     */
    public String mSystemName;

    /**
     * "Экранное" имя предмета
     */
    public String mHumanName;

    /**
     * Это обычно не поле, а метод, но в данном случае мне нужно имя, составленное правильно,
     * поэтому я заполняю это поле сразу.
     * Пустой mFullName в Item == Item Loading is in progress (not available)
     */
    public String mFullName;

    /**
     * Является ли эта картинка головой
     */
    public boolean mIsFaceable = false;

    public boolean mMultiframed = false;

    /**
     * Управляется ли он кинематикой по-умолчанию
     */
    public boolean mDefaultKinematics = false;

    public String mDir = "";

    /**
     * Сделать так, чтобы базовая голова получилась примерно такой же, как в body_base. Значение
     * стандартное 100
     */
    public int mFaceLength = 100;

    /**
     * Значение скейла этой детали в паке. в общем это значение нужно для головы, чтобы сделать ее
     * такого же размера, как в сцене, анимации которой она заимствует. Поэтому, если сцена имеет
     * иной размер туловища тела, то скейл головы, взятый из этого поля, не подойдет.
     * 1.0 - то есть 100% от размера защитного квадрата
     */
    public float mScale = 1.0f;

    /**
     * Параметр, используемый для блокировке определенных
     * юнитов для определенных возрастов.
     */
    public boolean mHidden = false;

    /**
     * Manifest item read-only status
     */
    public boolean mReadOnly = false;

    /**
     * Marks a custom item read-only if it exists only in the read-only items dir.
     * @see #mReadOnly
     */
    void updateReadOnlyStatus() {
        // Only custom items live in the writable or read-only custom item dirs.
        if (mType != TYPE.CUSTOM) {
            return;
        }
        var file = new File(StickmanApp.getCustomItemsDir() + "/" + mSystemName + ".ati");
        var readonlyFile = new File(StickmanApp.getCustomROItemsDir() + "/" + mSystemName + ".ati");
        // A copy in the writable dir wins: a file present in both dirs means the item is editable.
        mReadOnly = !file.exists() && readonlyFile.exists();
    }

    public String mAuthor;

    public String mPackName;

    @Override
    public boolean equals(Object o) {
        // Two items with the same type, pack and system name are equal even if only one has
        // mFullName set.
        return o instanceof Item && makeFullName().equals(((Item) o).makeFullName());
    }

    /**
     * return null if the unit is not loaded yet. you can set up a callback using {@link Manifest#onAllTasksCompleted()}
     * @return The full name
     */
    public String getFullName() {
        return mFullName;
    }

    @Override
    public int hashCode() {
        return makeFullName().hashCode();
    }

    /**
     *
     * @return true if all the tasks are completed and the item is loaded.
     */
    public boolean isAvailable() {
        // mFullName stays null until it is parsed from the manifest or set by setFullName().
        return getFullName() != null;
    }

    public String makeFullName() {
        // Common items use the bare system name, external and own items are prefixed with the
        // pack, e.g. "p" and "a" give "p:a", and custom items always get "@:a".
        switch (mType) {
            case COMMON:
                return mSystemName;
            case OWN:
            case EXTERNAL:
                return mPackName + ":" + mSystemName;
            case CUSTOM:
                return Manifest.PACK_CUSTOM_ITEMS + ":" + mSystemName;
            default:
                // Reached only if TYPE gains a value that this switch does not handle.
                throw new IllegalStateException();
        }
    }

    /**
     * Where the item's data is: a path in the app assets for OWN and COMMON items, the archive's
     * file path for CUSTOM and EXTERNAL ones.
     */
    public String getFullPath() {
        IItemsRepository repo = Manifest.getInstance().itemsRepository();
        switch (mType) {
            case COMMON:
            case OWN:
                return repo.getAssetsPath(this);
            case CUSTOM:
                return repo.getCustomItemFile(this).getAbsolutePath();
            default:
                return repo.getExternalPackItemFile(this).getAbsolutePath();
        }
    }

    /**
     * Makes the item available; unlocking a pack calls this for each of its items.
     */
    public void setFullName() {
        mFullName = makeFullName();
    }

    @Override
    public String toString() {
        return makeFullName();
    }
}
