/*
 * Shows a single-choice dialog for choosing the server root domain: the first entry, "Auto",
 * clears the stored value and any other entry stores its domain string. The third domain is
 * offered only for one license state or in debug mode.
 */
package app.main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import java.util.ArrayList

import core.DebugFlags

import config.AppConfig

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

object RootDomainPicker {
    /**
     * Index 0 maps to null whatever its text, so the translated "Auto" label is never stored.
     */
    private fun onDomainSelected(domains: ArrayList<String>, di: DialogInterface, i: Int) {
        val domain = domains[i]
        if (i == 0) {
            GeneralSettings.setUserRootDomain(null)
        } else {
            GeneralSettings.setUserRootDomain(domain)
        }
        di.dismiss()
    }

    fun show(context: Context) = show2(context)

    fun show2(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(AppConfig.translate("Server"))
        val domains: ArrayList<String> = arrayListOf(
            AppConfig.translate("Auto"),
            "server-main.example"
        )
        if (YoModel.licenseManager.isRussianNotEmigrantUser || DebugFlags.isDebugMode) {
            domains.add("server-ru.example")
        }
        val userDomain: String? = GeneralSettings.getUserRootDomain()
        var index = domains.indexOf(userDomain)
        // A stored value missing from the list, including null, preselects "Auto".
        if (index == -1) index = 0
        builder.setSingleChoiceItems(domains.toTypedArray<String?>(), index)
        { di, i -> onDomainSelected(domains, di, i) }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
