/*
 * The periodic background check scheduled by UpdateCoordinator.schedule(): it runs one check and
 * finishes the job when the check completes. A stopped job is rescheduled.
 */
package com.talnotia.skazka.update.android;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateCheckJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        UpdateCoordinator.get(this).check(() -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
