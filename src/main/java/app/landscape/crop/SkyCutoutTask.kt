/*
 * A headless step that opens the mask editor on the landscape and handles its result callback.
 * BACK hands control back to the host. A null mask just saves. A mask equal to host.savedMenu
 * finishes at once. Any other mask marks the manifest as sky-auto-masked, is stored as savedMenu
 * and is saved. Saving writes the folder with savedMenu as the mask PNG, then reloads the
 * landscape and finishes.
 */
package app.landscape.crop

import core.Logger
import mask.MaskEditor.MaskAction
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

class SkyCutoutTask : HeadlessTask() {
    override fun onStart() {
        val landscapePath = host.landscapePath
        val bottomMenu = checkNotNull(host.bottomMenu)
        host.window.getMaskEditor().open(landscapePath, bottomMenu, host.savedMenu, { action, maskByteArray ->
            Logger.log("skyCutout maskByteArray.ok: ${maskByteArray != null}, action=$action")
            if (action == MaskAction.BACK) {
                host.onBackAction()
            } else if (maskByteArray == null) {
                saveLandscape()
            } else {
                // Equality here decides whether saving can be skipped entirely.
                if (host.savedMenu == maskByteArray) {
                    Logger.log("mask matched, call done()")
                    finish()
                } else {
                    val landscapeInfo = LandscapeInfoCollection.get(landscapePath)
                    val manifest = landscapeInfo.manifest
                    // The flag is changed inside modifySealed, and the delta marks the manifest as
                    // changed before apply() commits it.
                    manifest.modifySealed {
                        manifest.defaultView.wasSkyAutoMasked = true
                    }
                    landscapeInfo.requestDelta().manifest = true
                    landscapeInfo.apply()
                    checkNotNull(host.bottomMenu)
                    host.savedMenu = maskByteArray
                    saveLandscape()
                }
            }
        })
    }

    override fun onStop() {
    }

    private fun saveLandscape() {
        val task = SaveLandscapeToFolderTask(host.landscapePath)
        task.setMaskPng(host.savedMenu)
        task.setOnFinishCallbackFun {
            // If the task was stopped before the save ended, the callback returns early, so
            // finish() is never reached; finish() would throw "Not running".
            if (!isRunning()) {
                return@setOnFinishCallbackFun
            }
            // The reload-pending flag is set before reloadLandscape, so the saved files are read
            // back.
            LandscapeInfoCollection.getOrNull(host.landscapePath)?.setReloadPending(true)
            host.reloadLandscape {
                finish()
            }
        }
        task.start()
    }
}
