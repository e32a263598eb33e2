/*
 * Builds a ticket card from a JSON object: a brand header, a landscape image, the quote, the title
 * and an optional chapter and author line. When the created value passes a threshold, it also adds
 * a dashed separator and a formatted time. Missing fields arrive through optString and optLong as
 * empty strings or zero. onDraw paints a paper-coloured shape with zigzag top and bottom edges
 * behind the children.
 */
package tech.obrinia.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/** 阅读票根：展示书摘、书名、章节、作者与时间，带锯齿边框。 */
final class ReadingTicket extends LinearLayout {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();

    ReadingTicket(Context context, JSONObject ticket) {
        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default, so this is needed for the zigzag background to be
        // drawn.
        setWillNotDraw(false);
        setPadding(dp(18), dp(22), dp(18), dp(24));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header);
        BookBrand brand = new BookBrand(context, 57);
        // Weight 1 on a zero width lets the brand take all spare width, which pushes the label to
        // the right edge.
        header.addView(brand, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(label("阅读票根", 12, 0xFF705F4D));

        LayoutParams artworkParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(58));
        artworkParams.topMargin = dp(11);
        artworkParams.bottomMargin = dp(11);
        ImageView artwork = new ImageView(context);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is looked up by resource name at run time.
        artwork.setImageResource(context.getResources().getIdentifier(
                "ticket_landscape", "drawable", context.getPackageName()));
        addView(artwork, artworkParams);

        TextView quote = label(ticket.optString("quote"), 21, 0xFF252A22);
        quote.setTypeface(Typeface.SERIF);
        quote.setLineSpacing(dp(4), 1.0f);
        addView(quote);

        TextView title = label(ticket.optString("title"), 16, 0xFF383F33);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, dp(15), 0, dp(3));
        addView(title);

        String chapter = ticket.optString("chapter");
        String author = ticket.optString("author");
        if (!chapter.isEmpty() || !author.isEmpty()) {
            // The separator appears only when both parts are present: chapter "第三章" with an empty
            // author gives just "第三章".
            String meta = chapter + (!chapter.isEmpty() && !author.isEmpty() ? "  ·  " : "") + author;
            addView(label(meta, 13, 0xFF62675C));
        }
        long created = ticket.optLong("created");
        // Values below this threshold, including zero from a missing field, show no separator and
        // no time.
        if (created >= 1700000000L) {
            View stub = new View(context) {
                @Override protected void onDraw(Canvas canvas) {
                    Paint line = new Paint();
                    line.setColor(0xFFAEA996);
                    // Dashed separator: 4dp dashes repeating every 7dp.
                    for (int x = 0; x < getWidth(); x += dp(7)) {
                        canvas.drawRect(x, 0, dp(4) + x, getHeight(), line);
                    }
                }
            };
            LayoutParams stubParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(1));
            stubParams.topMargin = dp(14);
            stubParams.bottomMargin = dp(7);
            addView(stub, stubParams);
            // created is in seconds and Date takes milliseconds, hence the multiplication by 1000.
            String time = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(created * 1000));
            addView(label(time, 12, 0xFF696757));
        }
    }

    private int dp(int value) {
        // Rounds density-scaled pixels: at density 2.75, dp(3) is 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int size, int color) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        return text;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // teeth is the zigzag depth, at least one pixel. Example at density 2 on a width of 600:
        // teeth is 6, count is round(600/12) = 50 and step is 12, so each tooth peaks at
        // step*(i+0.5) and returns to depth teeth at its end.
        float teeth = Math.max(1, dp(3));
        int count = Math.max(1, Math.round(width / (2 * teeth)));
        float step = width / count;
        // Zigzag top edge, straight right side, zigzag bottom edge back to the left.
        outline.reset();
        outline.moveTo(0, teeth);
        for (int i = 0; i < count; i++) {
            outline.lineTo(step * (i + 0.5f), 0);
            outline.lineTo(step * (i + 1), teeth);
        }
        outline.lineTo(width, height - teeth);
        for (int i = count - 1; i >= 0; i--) {
            outline.lineTo(step * (i + 0.5f), height);
            outline.lineTo(step * i, height - teeth);
        }
        outline.close();
        ink.setColor(0xFFF2EBD9);
        // Because the path is drawn in onDraw, it lies beneath the children, which LinearLayout
        // draws afterwards.
        canvas.drawPath(outline, ink);
    }
}
