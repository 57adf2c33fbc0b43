/*
 * Background task that reads every appdata entity from the options database's appdata DAO into a
 * list, which callers read through getEntities.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import appdata.AppdataEntity;

import core.Clock;

import rs.lib.mp.task.BaseTask;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

public final class LoadAppdataFileEntities extends BaseTask {

    /**
     * Runs on the thread controller supplied by Clock.
     */
    public LoadAppdataFileEntities() {
        super(Clock.getThreadController());
    }

    private final List<AppdataEntity> entities = new ArrayList<>();

    /**
     * Appends the entities in DAO order; getEntities returns an empty list until this has run.
     */
    @Override
    public void doRun() {
        for (AppdataEntity entity : MpOptionsDatabaseAccess.INSTANCE.getDb().getAppdataDao().getEntities().getAll()) {
            this.entities.add(entity);
        }
    }

    public final List<AppdataEntity> getEntities() {
        return this.entities;
    }
}
