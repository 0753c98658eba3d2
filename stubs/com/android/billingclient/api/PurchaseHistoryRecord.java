// Stand-in for the Play billing client, which no registry here serves (see README). It answers
// unpaid unless a test says otherwise.
package com.android.billingclient.api;

/** A past purchase; nothing here reads one. */
public class PurchaseHistoryRecord {
}
