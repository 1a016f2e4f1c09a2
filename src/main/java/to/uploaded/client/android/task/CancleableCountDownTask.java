package to.uploaded.client.android.task;

import android.os.CountDownTimer;

/**
 * CountDownTimer.cancel() alone never calls onFinish, so stopCountDown calls it itself to report
 * the cancellation.
 */
public abstract class CancleableCountDownTask extends CountDownTimer {

	private boolean canceled = false;

	public CancleableCountDownTask(long millisInFuture, long countdownInterval) {
		super(millisInFuture, countdownInterval);
	}

	public void stopCountDown() {
		this.cancel();
		// Set after cancel(); onFinish reports a cancel only when it sees this flag.
		canceled = true;
		onFinish();
	}

	@Override
	public final void onFinish() {
		if (canceled) {
			onCountDownCanceled();
		} else {
			onCountDownFinished();
		}
	}

	protected abstract void onCountDownFinished();

	protected abstract void onCountDownCanceled();

}
