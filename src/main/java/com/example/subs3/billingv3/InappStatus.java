package com.example.subs3.billingv3;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A one-time product the user owns, as stored in the inapps table.
 */
@Entity(tableName = "inapps")
public class InappStatus {

    // Left at 0, the table assigns the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int primaryKey;

    public String sku;

    public String purchaseToken;

    public InappStatus() {
    }
}
