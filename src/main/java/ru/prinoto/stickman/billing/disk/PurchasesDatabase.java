/*
 * Abstract database with a shared volatile instance slot; subclasses supply the purchase DAO.
 */
package ru.prinoto.stickman.billing.disk;

import database.BaseDatabase;

import purchases.SelectionListener;

public abstract class PurchasesDatabase extends BaseDatabase {
    public static volatile PurchasesDatabase instance;

    public abstract SelectionListener getPurchaseDao();
}
