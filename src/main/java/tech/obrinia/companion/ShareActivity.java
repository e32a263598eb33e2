/*
 * Shows a progress screen while a background future runs ReadLaterShare.accept on the incoming
 * share intent, then reports the outcome once. The future is handed to the next activity instance
 * through onRetainNonConfigurationInstance, so a rotation picks up the same work instead of
 * starting it again. Each onResume attaches a completion callback that hops to the UI thread. The
 * resumed and delivered flags make sure the result is shown at most once and only while the screen
 * is in the foreground. A failure replaces the progress view with a message and a close button. A
 * success shows a toast, opens MainActivity on its queue, and finishes.
 */
package tech.obrinia.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class ShareActivity extends Activity {
  private LinearLayout content;
  /**
   * Shared by every activity instance created across configuration changes; set in onCreate and
   * read in onResume.
   */
  private CompletableFuture<ReadLaterShare.Result> intake;
  private boolean resumed;
  private boolean delivered;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    int padding = Math.round(24 * getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding, padding, padding);
    content.addView(new ProgressBar(this));
    TextView message = new TextView(this);
    message.setText("正在加入待读队列…");
    content.addView(message);
    setContentView(content);

    // Reuse the running intake across configuration changes.
    intake = (CompletableFuture<ReadLaterShare.Result>) getLastNonConfigurationInstance();
    if (intake == null) {
      // The lambda captures only the application context and the intent, not the activity, so the
      // work can outlive a destroyed instance.
      Context application = getApplicationContext();
      Intent incoming = getIntent();
      intake = CompletableFuture.supplyAsync(
          () -> {
            try {
              return ReadLaterShare.accept(application, incoming, new ReadLaterQueue(application));
            } catch (Exception error) {
              throw new CompletionException(error);
            }
          });
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return intake;
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // Every resume registers another callback. If the future is already done, the callback runs at
    // once, and runOnUiThread then executes immediately on the UI thread.
    intake.whenComplete(
        (result, error) -> runOnUiThread(
            () -> {
              // Callbacks from earlier resumes, or ones arriving after pause or finish, are
              // dropped here; the first eligible one sets delivered.
              if (!resumed || delivered || isFinishing() || isDestroyed()) {
                return;
              }
              delivered = true;
              if (error != null) {
                Throwable cause =
                    error instanceof CompletionException ? error.getCause() : error;
                content.removeAllViews();
                TextView failure = new TextView(this);
                failure.setText("未能加入待读队列\n" + ReadLaterShare.failure(cause));
                content.addView(failure);
                Button close = new Button(this);
                close.setText("关闭");
                close.setOnClickListener(view -> finish());
                content.addView(close);
              } else {
                // A pending result means only the link was stored.
                String summary = result.pending ? "链接已保存，联网后可获取正文" : "已加入待读队列";
                if (result.failed > 0) {
                  summary += "，" + result.failed + " 项失败：" + result.error;
                }
                Toast.makeText(this, summary, Toast.LENGTH_LONG).show();
                Intent reveal = new Intent(this, MainActivity.class)
                    .setAction(ReadLaterShare.SHOW_QUEUE);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task instead of
                // stacking a new one.
                reveal.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(reveal);
                finish();
              }
            }));
  }

  @Override
  protected void onPause() {
    // Cleared before super.onPause, so a callback that lands while paused is ignored and the next
    // onResume delivers it.
    resumed = false;
    super.onPause();
  }
}
