package com.sollavo.core.utils.car

import android.content.pm.PackageManager

import com.sollavo.core.utils.SollavoApplication

/** Whether this build declares its car (Android Auto) support in the manifest. */
object CarHelper {
    private const val CAR_APPLICATION = "com.google.android.gms.car.application"

    @JvmStatic
    fun isFeatureAvailable(): Boolean {
        val context = SollavoApplication.getAppContext()
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.containsKey(CAR_APPLICATION) == true
    }
}
