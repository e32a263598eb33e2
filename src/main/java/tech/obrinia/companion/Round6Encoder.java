/*
 * Turns a document into model inputs for an eight-way classification by purpose. The constructor
 * tokenizes a fixed question header once and records in markers where each option begins. encode
 * then builds one Input for each view from Round6Views.select. Each Input starts with that header,
 * followed by as much title and excerpt text as fits in 1024 ids. KEYS lists the eight categories
 * in the same order as CRITERIA.
 */
package tech.obrinia.companion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Round6Encoder {
    static final String ASSET = "round6/tokenizer.bin";
    static final String[] KEYS = {
        "finance", "legal", "technology", "education",
        "business", "creative", "personal", "humanities",
    };
    private static final String[] CRITERIA = {
        "财务税务 / budgets, accounting, taxes",
        "法律合同 / contracts, agreements, legal texts",
        "技术工程 / technical specifications, engineering reference",
        "教育研究 / teaching tutorials, courses, research papers",
        "商业运营 / marketing, business plans, organizational operations",
        "创作媒体 / design briefs, visual design, creative material",
        "生活事务 / travel, household, personal arrangements",
        "人文阅读 / history, literature, cultural reading",
    };

    private final Round6Tokenizer tokenizer;
    private final List<Integer> head = new ArrayList<>();
    /**
     * One slot per option: markers[i] is the header index of option i's leading id.
     */
    private final int[] markers = new int[CRITERIA.length];

    Round6Encoder(InputStream stream) throws IOException {
        tokenizer = new Round6Tokenizer(stream);
        // Fixed question header; markers record where each option starts.
        head.add(2);
        head.addAll(tokenizer.tokenize(
                "choice question: 按主要用途分类。Classify this document by its primary purpose."));
        head.add(1);
        for (int index = 0; index < CRITERIA.length; index++) {
            markers[index] = head.size();
            head.add(4);
            head.addAll(tokenizer.tokenize(" option_" + index + ": " + CRITERIA[index]));
        }
        head.add(1);
        // Capping the header at 256 ids leaves at least 767 slots for the title and excerpts.
        if (head.size() > 256) throw new IOException("Round6 问题头超长");
    }

    List<Input> encode(String title, String content, boolean longForm) {
        ArrayList<Input> views = new ArrayList<>();
        for (Round6Views.View view : Round6Views.select(content, longForm)) {
            views.add(encodeView(title, view.excerpts, view.weight));
        }
        return views;
    }

    Input encodeView(String title, List<String> excerpts, double weight) {
        int[] ids = new int[1024];
        int length = 0;
        for (int id : head) ids[length++] = id;
        // Room left after the header, keeping one slot for the closing token.
        int contentBudget = 1023 - length;
        List<Integer> heading = tokenizer.tokenize("Title: " + utf8Prefix(title, 16384)
                .replace("<mask>", " ") + "\n");
        // The title gets at most 72 ids and at most a quarter of the budget. Example: a 200-id
        // header leaves 823, and the title takes min(its length, 72, 205). With 3 excerpts, each
        // gets 250 of the remaining 751, for a total of at most 200+72+750+1 = 1023 ids.
        int titleBudget = Math.min(heading.size(), Math.min(72, contentBudget / 4));
        for (int index = 0; index < titleBudget; index++) ids[length++] = heading.get(index);
        int perExcerpt = (contentBudget - titleBudget) / excerpts.size();
        for (String excerpt : excerpts) {
            List<Integer> tokens = tokenizer.tokenize("Excerpt: "
                    + excerpt.replace("<mask>", " ") + "\n");
            for (int index = 0; index < tokens.size() && index < perExcerpt; index++) {
                ids[length++] = tokens.get(index);
            }
        }
        // This is the fixed closing id, and the budgets above guarantee a slot for it.
        ids[length++] = 1;
        // markers is cloned so callers cannot change the encoder's own array.
        return new Input(Arrays.copyOf(ids, length), markers.clone(), weight);
    }

    static String utf8Prefix(String value, int maximumBytes) {
        int bytes = 0;
        int index = 0;
        while (index < value.length()) {
            int code = value.codePointAt(index);
            // Computes the UTF-8 length from the code point, so a surrogate pair counts as 4 bytes
            // once. Example: "aé" with a limit of 2 returns "a", since é needs 2 more bytes.
            int next = code <= 0x7f ? 1 : code <= 0x7ff ? 2 : code <= 0xffff ? 3 : 4;
            if (bytes + next > maximumBytes) break;
            bytes += next;
            index += Character.charCount(code);
        }
        return value.substring(0, index);
    }

    static final class Input {
        final int[] ids;
        final int[] markers;
        final double weight;
        Input(int[] ids, int[] markers, double weight) {
            this.ids = ids;
            this.markers = markers;
            this.weight = weight;
        }
    }
}
