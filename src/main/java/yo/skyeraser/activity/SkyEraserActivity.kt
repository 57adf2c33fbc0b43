package yo.skyeraser.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.editor.EditorTool
import app.editor.SkyEraserResult
import app.eraser.BaseEditFragment
import app.eraser.BlurFragment
import app.eraser.EraserChoiceFragment
import app.eraser.EraserModel
import app.eraser.LoadFileLandscapeTask
import app.eraser.RotateFragment
import app.landscape2.SaveLandscapeTask
import inference.PreparePhotoForInferenceTask
import io.source.StreamSource
import java.io.File
import photo.PhotoData
import rs.lib.mp.event.EventListener
import skymask.SkyMaskTask
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.saf.AcquireNewSafLandscapeIdTask
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The photo landscape editor. With ACTION_OPEN_NEW_PHOTO it makes a new landscape of the photo of
 * the intent's data; otherwise it edits the landscape the data names. It shows the editor's steps
 * as [EraserModel] moves through them (rotate, the sky choice with the server's sky mask, the sky edge) and on
 * their end saves the landscape (SaveLandscapeTask). The result's data is the landscape id, with
 * "param_landscape_updated"; "param_remove_source" deletes the source photo.
 */
class SkyEraserActivity : AppCompatActivity() {
    private val model: EraserModel by lazy { ViewModelProvider(this).get(EraserModel::class.java) }
    private val result = SkyEraserResult()
    // the model outlives the activity (a turn of the screen): the listeners go with the activity
    private val toolListener = EventListener<EditorTool> { showTool(it!!) }
    private val finishListener = EventListener<Boolean> { if (it == true) save() else cancel() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        val source = intent.data
        if (source == null) {
            finish()
            return
        }
        result.newLandscape = intent.action == ACTION_OPEN_NEW_PHOTO
        model.onToolChange.add(toolListener)
        model.onFinish.add(finishListener)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val step = supportFragmentManager.findFragmentById(R.id.content) as? BaseEditFragment
                if (step?.onBackPressed() != true) model.cancel()
            }
        })
        if (savedInstanceState != null && model.photoData != null) return
        // a step restored without its photo (the app's process ended since) goes: the eraser starts again
        supportFragmentManager.findFragmentById(R.id.content)?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        // the steps' preview shows the host's location: the eraser may be started before the host loaded
        HostApp.getInstance().startLoading { if (!isDestroyed) if (result.newLandscape) loadNewPhoto(source) else loadLandscape(source.toString()) }
    }

    override fun onDestroy() {
        if (intent.data != null) {
            model.onToolChange.remove(toolListener)
            model.onFinish.remove(finishListener)
        }
        super.onDestroy()
    }

    /** The photo, made ready as for the sky detection (turned upright, at most [SkyMaskTask.MAX_SIZE] a side), in a new landscape folder. */
    private fun loadNewPhoto(uri: Uri) {
        val prepare = PreparePhotoForInferenceTask(object : StreamSource() {
            override fun openStream() = contentResolver.openInputStream(uri)
        }, SkyMaskTask.MAX_SIZE)
        prepare.onFinishSignal.add {
            val bytes = prepare.jpegBytes
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bitmap == null) {
                cancel()
                return@add
            }
            // the landscape's folder is in the storage folder the user picked, when one is
            val acquire = if (YoStorage.landscapeStorage.isInitialized()) AcquireNewSafLandscapeIdTask() else AcquireNewFileLandscapeIdTask()
            acquire.start()
            val info = LandscapeInfo(checkNotNull(acquire.id))
            info.manifest = LandscapeManifest().also { it.type = "picture" }
            LandscapeInfoCollection.put(info)
            model.photoData = PhotoData(bitmap, info)
            model.switchTool(EraserModel.WIZARD[0])
        }
        prepare.start()
    }

    /** An existing photo landscape: its photo and mask from its files. */
    private fun loadLandscape(id: String) {
        val info = LandscapeInfoCollection.getOrNull(id)
        if (info == null || !info.hasManifest) {
            cancel()
            return
        }
        val load = LoadFileLandscapeTask(info.defaultView)
        load.onFinishSignal.add {
            if (load.photoBitmap == null) return@add cancel()
            model.photoData = PhotoData(load.photoBitmap, info).also { it.mask = load.maskBitmap }
            model.switchTool(EditorTool.ROTATE)
        }
        load.start()
    }

    private fun showTool(tool: EditorTool) {
        val step: Fragment = when (tool) {
            EditorTool.ROTATE -> RotateFragment()
            EditorTool.ERASER_CHOICE -> EraserChoiceFragment()
            // the sky's edge ("Sky edge"); its Next goes on to the outline
            EditorTool.SKY_EDITOR -> BlurFragment()
            else -> {
                // the painting sky editor is not in this app: the sky stays as detected
                model.proceedFrom(tool)
                return
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.content, step).commit()
    }

    private fun save() {
        val data = checkNotNull(model.photoData)
        val info = checkNotNull(data.info)
        val task = SaveLandscapeTask(0, data, info.localPath ?: info.id)
        task.onFinishSignal.add {
            if (!task.isSuccess) return@add cancel()
            removeSource()
            result.landscapeUpdated = true
            result.landscapeId = info.id
            setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(info.id)).putExtra("param_landscape_updated", true))
            finish()
        }
        task.start()
    }

    private fun removeSource() {
        val photo = intent.data ?: return
        if (intent.getBooleanExtra("param_remove_source", false) && photo.scheme == "file") {
            photo.path?.let { File(it).delete() }
        }
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"
    }
}
