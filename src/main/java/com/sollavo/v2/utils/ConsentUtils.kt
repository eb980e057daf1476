package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.sollavo.v2.enums.ConsentResult

/**
 * Ad consent through the User Messaging Platform.
 */
object ConsentUtils {

    /** True when the user's region requires an entry point to the privacy options form. */
    fun isPrivacyOptionsRequired(activity: Activity): Boolean =
        UserMessagingPlatform.getConsentInformation(activity).privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    fun showPrivacyForm(activity: Activity, onResult: (ConsentResult) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            onResult(if (formError == null) ConsentResult.Success else ConsentResult.Failure(formError.message))
        }
    }
}
