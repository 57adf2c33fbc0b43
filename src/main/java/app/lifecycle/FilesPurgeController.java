/*
 * Runs the purge at most once per interval, using a next-purge moment persisted in
 * GeneralSettings. onPurgeTime builds a composite task and hands it to FileTaskRunner. The task
 * holds an optional appdata purge, the unused-photo purge and the weather cache purge. The photo
 * step gathers every landscape short id still referenced, lists the cache directories not in that
 * set on the calling thread, and defers only the deletion to a background worker.
 */
package app.lifecycle;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import crash.CrashReporter;
import time.TimeUtils;
import executors.BackgroundContext;
import rs.lib.mp.file.FileUtils;
import core.Logger;
import rs.lib.mp.file.FileTaskRunner;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.WorkerTask;

import app.purge.WeatherCachePurgeTask;
import yo.host.HostApp;
import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Once per interval, deletes cached landscape photo directories that no location, the default, the
 * geo location or the random controller refers to, and cached weather files older than a week.
 */
public class FilesPurgeController {
    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, one day.
     */
    private static long purgeIntervalMs = 24 * 3600_000L;

    public FilesPurgeController() {
    }

    private Task createPurgeTask() {
        CompositeTask task = new CompositeTask();
        // The appdata purge is gated by remote config, so it can be switched off without a
        // release.
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            PurgeAppdataFilesTask appdataTask = new PurgeAppdataFilesTask();
            task.add(appdataTask);
        }

        Task photoTask = this.createUnusedPhotoPurgeTask(LocationInfoCollection.cloneCollectedIds());
        // A null result means there is nothing to delete or the cache root cannot be listed, so
        // that step is left out of the composite.
        if (photoTask != null) {
            task.add(photoTask);
        }
        // and the weather files older than a week
        task.add(new WeatherCachePurgeTask());

        return task;
    }

    /**
     * Returns null when the cache root does not exist or listFiles fails. Otherwise it returns a
     * task that deletes exactly the directories found at listing time.
     */
    private Task createUnusedPhotoPurgeTask(Set locationIds) {
        File rootDir = new File(LandscapeServer.getCachePath());
        if (!rootDir.exists()) {
            return null;
        } else {
            HashSet set = new HashSet();
            for (String id : (Set<String>) locationIds) {
                LocationInfo info = LocationInfoCollection.get(id);
                ServerLocationInfo serverInfo = info.getServerInfo();
                // A district whose city info is missing is reported and skipped, so its landscape
                // id is not added to the keep set.
                if (serverInfo.isDistrict()) {
                    String cityId = LocationId.normalizeId(serverInfo.getCityId());
                    if (LocationInfoCollection.getOrNull(cityId) == null) {
                        CrashReporter.setKey("locationId", id);
                        CrashReporter.setKey("cityId", cityId);
                        CrashReporter.recordError(new IllegalStateException("cityInfo missing"));
                        continue;
                    }
                }

                String landscapeId = info.findLandscapeId();
                // Only remote landscape ids are kept, stored as their short ids because cache
                // directories are named by short id.
                if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                    set.add(LandscapeServer.parseShortId(landscapeId));
                }
            }

            String defaultId = LandscapeManager.Companion.getDefaultLandscapeId();
            // The default id has no null check here, unlike the location, geo and next ids.
            if (LandscapeInfo.isRemote(defaultId)) {
                set.add(LandscapeServer.parseShortId(defaultId));
            }

            String geoId = HostApp.getInstance().getModel().getLocationManager().getGeoLocationInfo().getLandscape();
            if (geoId != null && LandscapeInfo.isRemote(geoId)) {
                set.add(LandscapeServer.parseShortId(geoId));
            }

            // Keep the current and the next random landscapes
            RandomLandscapeController randomLandscapeController = YoModel.INSTANCE.getLandscapeManager().getRandomController();
            String currentId = randomLandscapeController.getCurrentId();
            if (LandscapeInfo.isRemote(currentId)) {
                set.add(LandscapeServer.parseShortId(currentId));
            }
            String nextId = randomLandscapeController.getNextId();
            if (nextId != null && LandscapeInfo.isRemote(nextId)) {
                set.add(LandscapeServer.parseShortId(nextId));
            }

            // The filter closes over the keep set, so the set must be complete before this call.
            File[] files = rootDir.listFiles((FilenameFilter) (new FilenameFilter() {
                public final boolean accept(File dir, String name) {
                    return FilesPurgeController.isUnusedPhotoDir(set, dir, name);
                }
            }));
            if (files == null) {
                return null;
            } else {
                if (files.length > 0) {
                    Logger.log("createPurgeUnusedServerPhotoLandscapesTask: " + "total to remove " + files.length);
                }

                // Deletion runs on BackgroundContext, while the keep set and the listing were
                // computed synchronously in the caller.
                Task task = (Task)(new WorkerTask(BackgroundContext.instance) {
                    public void doRun() {
                        File[] dirs = files;
                        int i = 0;

                        for(int count = dirs.length; i < count; ++i) {
                            File file = dirs[i];
                            Logger.log("createPurgeUnusedServerPhotoLandscapesTask: " + "removing " + file.getAbsolutePath());
                            FileUtils.delete(file);
                        }

                    }
                });
                return task;
            }
        }
    }

    /**
     * Accepts only directories whose name is not a kept short id. Plain files in the cache root
     * are never selected.
     */
    private static boolean isUnusedPhotoDir(Set set, File root, String name) {
        if (!new File(root, name).isDirectory()) {
            return false;
        } else if (set.contains(name)) {
            return false;
        } else {
            String landscapeId = LandscapeServer.resolvePhotoLandscapeId(name);
            LandscapeInfoCollection.getOrNull(landscapeId);
            return true;
        }
    }

    /** Purges now if due; the host starts it once the app is ready. */
    public void start() {
        onPurgeTime();
    }

    public void onPurgeTime() {
        Logger.log("onPurgeTime()");
        long nextPurgeMoment = GeneralSettings.getNextFilesPurgeGmt();
        long now = TimeUtils.now();
        // Runs when no moment is stored yet or the stored one has passed. The next moment is saved
        // before the task starts, so a failed purge still waits a full interval before retrying.
        if (TimeUtils.isUnset(nextPurgeMoment) || now > nextPurgeMoment) {
            GeneralSettings.setNextFilesPurgeGmt(now + purgeIntervalMs);
            Task task = this.createPurgeTask();
            FileTaskRunner.instance.start(task);
        }
    }
}
