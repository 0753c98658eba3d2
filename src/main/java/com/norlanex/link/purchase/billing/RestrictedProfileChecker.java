/*
 * Refuses purchasing for a user whose restrictions forbid modifying accounts, reporting the
 * restricted result; otherwise it reports success with a null value. It touches neither the
 * billing client nor the agent's current operation, so it can run before initialize.
 */
package com.norlanex.link.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;

public class RestrictedProfileChecker {
    public void checkRestrictions(Activity activity, AimingLinkPurchaseBridge.StoreCallback callback) {
        UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        Bundle restrictions = userManager.getUserRestrictions();
        if (restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) {
            callback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_RESTRICTED, "Restricted profile");
            return;
        }
        callback.onSuccess(null);
    }
}
