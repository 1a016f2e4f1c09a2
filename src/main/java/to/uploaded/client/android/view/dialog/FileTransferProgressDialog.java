package to.uploaded.client.android.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.util.FormatUtil;

/**
 * This dialog class is a composite UI component consisting of progress bars, a label, a message view and two
 * buttons. Those UI parts are bound to the file transfer status and can be manipulated by various state
 * externalizing methods.
 */
public class FileTransferProgressDialog
    extends AlertDialog
{
  private final View view;

  private long bytesTransferred;

  private long totalFileSize;

  private FormatUtil.ByteUnit unitTotal;

  private float unitTotalSize;

  private int percentTransferred;

  private ProgressBar progressBar;

  private ProgressBar progressBarIndeterminate;

  private TextView progressDisplay;

  private TextView messageView;

  /**
   * Inflates the view early but attaches it in onCreate; the dialog cannot be cancelled by touch
   * or back, so only its buttons close it.
   */
  public FileTransferProgressDialog(final Context context)
  {
    super(context);
    view = getLayoutInflater().inflate(R.layout.dlg_file_transfer_progress, null);

    setCanceledOnTouchOutside(false);
    setCancelable(false);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    setView(view);

    // The determinate bar works in percent, which is why its max is 100.
    progressBar = ProgressBar.class.cast(view.findViewById(R.id.pb_transfer));
    progressBar.setMax(100);
    progressBarIndeterminate = ProgressBar.class.cast(view.findViewById(R.id.pb_transfer_indeterminate));
    progressDisplay = TextView.class.cast(view.findViewById(R.id.lbl_progress_display));
    messageView = TextView.class.cast(view.findViewById(R.id.lbl_message));

    // initialize all buttons to do nothing
    setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dlg_download_btn_open),
        (DialogInterface.OnClickListener) null);
    setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.dlg_download_btn_abort),
        (DialogInterface.OnClickListener) null);

    super.onCreate(savedInstanceState);

    // CAUTION! The button member can only be read after super.onCreate() has been called. Otherwise it will always return
    // null

    // set the open-button disabled by default
    getButton(BUTTON_POSITIVE).setEnabled(false);
  }

  /**
   * Sets the click listener on the positive button directly, so it overrides the null listener set
   * in onCreate.
   */
  public void setFileReadyToOpen(final boolean ready, final View.OnClickListener onClickListener)
  {
    getButton(BUTTON_POSITIVE).setOnClickListener(onClickListener);
    setFileReadyToOpen(ready);
  }

  /**
   * Enables/Disables the button to open a recently downloaded file. The button with the "NEGATIVE" label is used "as
   * button" and its label will change depending on the state of the dialog.
   * 
   * @param ready
   *          <code>true</code> if the "open file"-button should be enabled
   */
  public void setFileReadyToOpen(final boolean ready)
  {
    getButton(BUTTON_POSITIVE).setEnabled(ready);

    if(ready)
    {
      getButton(BUTTON_NEGATIVE).setText(getContext().getString(R.string.dlg_download_btn_later));
    }
    else
    {
      getButton(BUTTON_NEGATIVE).setText(getContext().getString(R.string.dlg_download_btn_abort));
    }
  }

  public void setMessage(final String message)
  {
    messageView.setText(Html.fromHtml(message));
  }

  public void setBytesTransferred(final long bytesTransferred)
  {
    this.bytesTransferred = bytesTransferred;
    updateProgress();
  }

  /**
   * Must be called before progress updates, because the total unit and value are cached here for
   * the progress text.
   */
  public void setTotalFileSize(final long totalFileSize)
  {
    this.totalFileSize = totalFileSize;
    unitTotal = FormatUtil.byteUnitFor(this.totalFileSize);
    unitTotalSize = FormatUtil.byteUnitValue(this.totalFileSize, unitTotal);
  }

  public void setIndeterminate(final boolean indeterminate)
  {
    if(indeterminate)
    {
      progressBar.setVisibility(View.GONE);
      progressBarIndeterminate.setVisibility(View.VISIBLE);
      progressBarIndeterminate.setProgress(0);
    }
    else
    {
      progressBarIndeterminate.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(0);
    }

    // INVISIBLE rather than GONE keeps the label's space, so the layout does not jump when
    // switching modes.
    progressDisplay.setVisibility(indeterminate ? View.INVISIBLE : View.VISIBLE);
  }

  private void updateProgress()
  {
    final FormatUtil.ByteUnit unitTransferred = FormatUtil.byteUnitFor(bytesTransferred);
    final float unitTransferredSize = FormatUtil.byteUnitValue(bytesTransferred, unitTransferred);

    if(bytesTransferred > 0)
    {
      // Uses float division to avoid integer truncation; 512 of 2048 bytes gives 25. A total of
      // zero gives a non-finite value, and the int cast of that is not a valid percent.
      percentTransferred = (int) (100 * (bytesTransferred / (float) totalFileSize));
    }
    else
    {
      percentTransferred = 0;
    }

    progressBar.setProgress(percentTransferred);

    // Renders sizes with their units and the percent, for example "1.50MB / 3.00MB (50%)" if the
    // units print as MB.
    progressDisplay.setText(String.format("%.2f%s / %.2f%s (%d%%)", unitTransferredSize, unitTransferred,
        unitTotalSize, unitTotal, percentTransferred));
  }
}
