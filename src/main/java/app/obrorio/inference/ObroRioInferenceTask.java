/*
 * Runs one sky mask inference as a parent task, picking its route in doInit from the constructor
 * that was used. With a photo stream, a preparation child task gets maxSize and produces JPEG
 * bytes, and its finish handler submits a server task built from those bytes. With server params,
 * a server task is submitted directly. Each server task gets a finish listener that either stores
 * the status and mask bytes here or logs the server error. getResult and getMaskBytes therefore
 * stay null unless a server task returned mask bytes.
 */
package app.obrorio.inference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.obrorio.PreparePhotoForInferenceTask;
import app.obrorio.ObroRioInferenceServerTask;
import app.obrorio.model.InferenceStatus;
import app.obrorio.model.ServerInferenceParams;
import app.obrorio.debug.DebugLog;

import rs.lib.mp.Analytics;
import rs.lib.mp.RsError;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.task.ParentTask;

import yo.valdero.core.stream.ImageStreamProvider;

/**
 * Runs remote sky mask inference, preparing the photo first when a photo stream is given.
 */
public final class ObroRioInferenceTask extends ParentTask {

	/**
	 * Passed to the photo preparation task; both constructors set it to 1920.
	 */
	private final int maxSize;
	private ImageStreamProvider photoStreamProvider;
	private ServerInferenceParams serverParams;
	private InferenceStatus result;
	private byte[] maskBytes;
	private ObroRioInferenceServerTask inferenceTask;

	/**
	 * Photo route: serverParams stays null, so doInit submits the preparation task.
	 */
	public ObroRioInferenceTask(ImageStreamProvider photoStreamProvider) {
		this.maxSize = 1920;
		this.photoStreamProvider = photoStreamProvider;
	}

	/**
	 * These static bridges let the listener classes in this package reach the private instance
	 * methods.
	 */
	public static final void handleInferenceError(ObroRioInferenceTask owner, ObroRioInferenceServerTask task) {
		owner.logInferenceError(task);
	}

	public static final void handlePreparePhotoFinished(ObroRioInferenceTask owner, PreparePhotoForInferenceTask task) {
		owner.onPreparePhotoFinished(task);
	}

	public static final void handleInferenceResult(ObroRioInferenceTask owner, InferenceStatus status, byte[] bytes) {
		owner.onInferenceResult(status, bytes);
	}

	public final byte[] getMaskBytes() {
		return this.maskBytes;
	}

	/**
	 * Params route: photoStreamProvider stays null, so doInit submits the server task straight
	 * away.
	 */
	public ObroRioInferenceTask(ServerInferenceParams serverTaskParams) {
		this.maxSize = 1920;
		this.serverParams = serverTaskParams;
	}

	@Override
	protected void doInit() {
		Analytics.Companion.logEvent("server_sky_inference", null);
		if (photoStreamProvider != null) {
			submitPreparePhotoTask();
		}
		else {
			submitInferenceFromParams();
		}
	}

	private final void onPreparePhotoFinished(PreparePhotoForInferenceTask task) {
		DebugLog.d("ObroRioInferenceTask", "onPreparingPhotoForInferenceFinished");
		byte[] imageBytes = task.getJpegBytes();
		 // A null JPEG logs the cause and ends this whole task with an error, before any server
		 // request is made.
		 if (imageBytes == null) {
			 ServerInferenceLogger.instance.logInferenceError("preparingPhotoForInference");
			errorFinishThreadSafe(new RsError("error", "Problem preparing photo for inference"));
			return;
		}
		 // Cancellation is checked only after the null check, so a failed preparation still
		 // reports its error.
		 if (isCancelled()) {
		 	return;
		}
		submitInferenceFromBytes(imageBytes);
	}

	/**
	 * Reached only when the server task returned non-null mask bytes, so the status and the bytes
	 * are always set together.
	 */
	private final void onInferenceResult(InferenceStatus status, byte[] bytes) {
		result = status;
		maskBytes = bytes;
	}

	public final InferenceStatus getResult() {
		return result;
	}

	private final void submitPreparePhotoTask() {
		DebugLog.d("ObroRioInferenceTask", "submitPreparePhotoTask");
		ImageStreamProvider photoStreamProvider = this.photoStreamProvider;
		if (photoStreamProvider == null) {
			throw new IllegalStateException("Required value was null.");
		}
		PreparePhotoForInferenceTask prepareTask = new PreparePhotoForInferenceTask(photoStreamProvider, this.maxSize);
		prepareTask.onFinishSignal.add(new Function1<LibEvent, Unit>() {
			@Override
			public Unit invoke(LibEvent event) {
				handlePreparePhotoFinished(ObroRioInferenceTask.this, prepareTask);
				return Unit.INSTANCE;
			}
		});
		add(prepareTask);
	}

	private final void submitInferenceFromParams() {
		ServerInferenceParams params = this.serverParams;
		if (params == null) {
			throw new IllegalStateException("Required value was null.");
		}
		ObroRioInferenceServerTask task = new ObroRioInferenceServerTask(params);
		task.onFinishSignal.addOnce( new ServerInferenceListener(task, this));
		// The listener above is attached before add hands the task to this parent.
		this.inferenceTask = task;
		add(task);
	}

	private final void submitInferenceFromBytes(byte[] jpegBytes) {
		ObroRioInferenceServerTask task = new ObroRioInferenceServerTask(jpegBytes);
		task.onFinishSignal.addOnce(new BytesInferenceListener(task, this));
		this.inferenceTask = task;
		add(task);
	}

	/**
	 * Logs only when the server task has an error that carries a message, sending it with an "s "
	 * prefix as the analytics cause. Nothing here marks this parent as failed, so result and
	 * maskBytes simply stay null.
	 */
	private final void logInferenceError(ObroRioInferenceServerTask task) {
		RsError error = task.getError();
		if (error == null) {
			return;
		}
		String errorMessage = error.getErrorMessage();
		if (errorMessage == null) {
			return;
		}
		ServerInferenceLogger.instance.logInferenceError(Intrinsics.stringPlus("s ", errorMessage));
	}
}
