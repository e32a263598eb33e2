/*
 * Scores a book's text against the fixed category list with an on-device model. predict encodes
 * author and text into weighted token inputs, runs the model on each, adds each category score
 * times the input's weight, and passes the totals to BookCategories.suggestion. The tokenizer
 * asset is read once at construction; close releases only the model runtime.
 */
package tech.obrinia.companion;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;

import org.json.JSONObject;

final class DocumentScorer implements AutoCloseable {
    private final Round6Encoder encoder;
    private final Round6Runtime model;

    DocumentScorer(Context context) throws IOException {
        try (InputStream tokenizer = context.getAssets().open(Round6Encoder.ASSET)) {
            encoder = new Round6Encoder(tokenizer);
        }
        model = new Round6Runtime(context);
    }

    JSONObject predict(
            String title, String author, String text, boolean fullText,
            String currentCategory, List<String> ownCategories) throws Exception {
        List<Round6Encoder.Input> inputs = encoder.encode(author, text, fullText);
        if (inputs.isEmpty()) throw new IOException("未找到可分类的正文");
        double[] probabilities = new double[BookCategories.KEYS.length];
        for (Round6Encoder.Input input : inputs) {
            // Checked between inputs, so a cancelled classification stops before the next model
            // call.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            float[] scores = model.score(input.ids, input.markers);
            // A model whose output count differs from the category list fails instead of
            // misaligning labels.
            if (scores.length != probabilities.length) throw new IOException("模型输出类别数异常");
            for (int index = 0; index < scores.length; index++) {
                probabilities[index] += input.weight * scores[index];
            }
        }
        return BookCategories.suggestion(
                title, currentCategory, probabilities, ownCategories);
    }

    @Override
    public void close() throws IOException {
        model.close();
    }
}
