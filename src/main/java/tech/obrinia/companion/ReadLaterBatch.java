/*
 * Sends queued items to the reader one at a time and returns a one-line summary of the outcome.
 * Items that are not ready are first passed to the caller's Preparation, and each ready item then
 * goes to the caller's Upload. The pause supplier and the thread's interrupt flag are checked
 * before each item and again just before each upload, so a pause never cuts an item off midway. A
 * failed preparation or a rejected book records an error on that item and the batch continues; any
 * other upload failure records an error and ends the batch, leaving later items untouched in the
 * queue.
 */
package tech.obrinia.companion;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ReadLaterBatch {
    interface Preparation {
        ReadLaterQueue.Item prepare(ReadLaterQueue queue, ReadLaterQueue.Item item) throws IOException;
    }

    interface Upload {
        void send(ReadLaterQueue.Item item) throws Exception;
    }

    static String send(ReadLaterQueue queue, List<ReadLaterQueue.Item> items, Upload upload,
                       Preparation preparation, BooleanSupplier paused, Consumer<String> progress)
            throws IOException {
        int sent = 0;
        int failed = 0;
        String stopReason = "";
        for (int index = 0; index < items.size() && !paused.getAsBoolean()
                && !Thread.currentThread().isInterrupted(); index++) {
            ReadLaterQueue.Item item = items.get(index);
            if (!item.ready()) {
                progress.accept("正在获取正文 · " + item.title);
                try {
                    item = preparation.prepare(queue, item);
                } catch (IOException e) {
                    queue.setError(item, reason(e));
                    failed++;
                    continue;
                }
            }
            // Preparation can take a while, so the pause and interrupt are checked again here
            // rather than starting an upload after a stop was requested.
            if (paused.getAsBoolean() || Thread.currentThread().isInterrupted()) break;
            progress.accept("正在发送 " + (index + 1) + "/" + items.size() + " · " + item.title);
            try {
                upload.send(item);
            } catch (Device.BookRejected e) {
                // A rejected item is marked failed and the batch moves on to the next one.
                queue.setError(item, reason(e));
                failed++;
                continue;
            } catch (Exception e) {
                // Any other failure stops the whole batch.
                stopReason = reason(e);
                queue.setError(item, stopReason);
                break;
            }
            // Sent successfully; drop the item from the queue.
            queue.acknowledge(item);
            sent++;
        }
        String result = "阅读器已确认 " + sent + " 项";
        // A stop reason takes precedence: the failure count and the paused note are left out of
        // the result.
        if (!stopReason.isEmpty()) return result + "，传送中断。" + stopReason;
        if (failed > 0) result += "，" + failed + " 项失败，可在队列重试";
        // The pause supplier is read again here, so a batch stopped by a pause request gets the
        // paused suffix.
        return paused.getAsBoolean() ? result + "，传送已暂停" : result;
    }

    static String reason(Exception e) {
        String message = e.getMessage();
        if (e instanceof SocketTimeoutException) {
            return "连接超时，请检查热点后重试";
        }
        // A severed connection can surface as any of these.
        if (e instanceof EOFException || e instanceof SocketException
                || (message != null && message.startsWith("unexpected end of stream"))) {
            return "连接中断，请重连后继续发送";
        }
        // A null or blank message falls back to a generic retry text; any other message is shown
        // as it is.
        return message == null || message.trim().isEmpty() ? "传送失败，请稍后重试" : message;
    }
}
