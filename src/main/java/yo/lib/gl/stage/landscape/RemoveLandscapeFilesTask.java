/*
 * A background task that deletes a landscape's local download folder, found through its short id.
 * A failed recursive delete is not thrown. It is reported to the crash reporter together with the
 * absolute folder path, and nothing is done when the task finishes.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import app.landscape.region.LandscapeUrls;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.file.BackgroundTask;
import rs.lib.mp.file.FileUtils;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends BackgroundTask<Object> {
	private final String myLandscapeId;

	public RemoveLandscapeFilesTask(String landscapeId) {
		this.myLandscapeId = landscapeId;
	}

	@Override
	protected void doRun() {
		String shortId = PhotoLandscape.parseShortId(this.myLandscapeId);
		File localDir = new File(LandscapeUrls.getLocalPath(shortId));
		if(!FileUtils.deleteRecursively(localDir)) {
			// The path is attached before the exception is logged, so the report records which
			// folder failed.
			CrashReporter.setStringKey("downloadDir", localDir.getAbsolutePath());
			CrashReporter.logException(new IllegalStateException("landscape delete failed"));
		}

	}

	@Override
	protected void doFinish(TaskEvent event) {
	}
}
