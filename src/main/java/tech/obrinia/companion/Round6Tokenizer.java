/*
 * Loads a byte-pair-encoding vocabulary from a binary stream and turns text into token ids.
 * tokenize first splits the text on added tokens found through a character trie. encodePlain then
 * marks spaces and breaks each remaining segment into words. encodeWord maps each word to
 * character or byte ids and merges adjacent pairs by rank. The arrays filled in the constructor
 * are searched with binary search, so the stream must list characters and merge keys in ascending
 * order.
 */
package tech.obrinia.companion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class Round6Tokenizer {
    private static final char SPACE = '\u2581';

    private final int[] characters;
    private final int[] characterIds;
    private final long[] pairKeys;
    private final int[] ranks;
    private final int[] mergedIds;
    private final int[] byteIds = new int[256];
    private final AddedToken added = new AddedToken();

    Round6Tokenizer(InputStream raw) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(raw, 65536));
        // Stream layout: a magic int, character entries, merge entries, 256 byte ids, then added
        // tokens.
        if (input.readInt() != 0x52365431) throw new IOException("Round6 分词表格式不符");
        int characterCount = input.readInt();
        characters = new int[characterCount];
        characterIds = new int[characterCount];
        for (int index = 0; index < characterCount; index++) {
            characters[index] = input.readInt();
            characterIds[index] = input.readInt();
        }
        int mergeCount = input.readInt();
        pairKeys = new long[mergeCount];
        ranks = new int[mergeCount];
        mergedIds = new int[mergeCount];
        for (int index = 0; index < mergeCount; index++) {
            // Each merge entry holds a left id, a right id, a rank and the resulting id.
            pairKeys[index] = key(input.readInt(), input.readInt());
            ranks[index] = input.readInt();
            mergedIds[index] = input.readInt();
        }
        for (int index = 0; index < byteIds.length; index++) byteIds[index] = input.readInt();
        int specialCount = input.readInt();
        for (int index = 0; index < specialCount; index++) {
            int id = input.readInt();
            boolean stripLeft = input.readBoolean();
            // Added token text is UTF-8 with an unsigned 16-bit length prefix. It is inserted into
            // the trie one char at a time, and the end node gets the id.
            byte[] word = new byte[input.readUnsignedShort()];
            input.readFully(word);
            AddedToken node = added;
            for (char value : new String(word, StandardCharsets.UTF_8).toCharArray()) {
                node = node.children.computeIfAbsent(value, ignored -> new AddedToken());
            }
            node.id = id;
            node.stripLeft = stripLeft;
        }
    }

    private static long key(int left, int right) {
        // Masking stops a negative right id from filling the high half: key(1, -1) is
        // 0x00000001FFFFFFFF.
        return ((long) left << 32) | (right & 0xffffffffL);
    }

    List<Integer> tokenize(String text) {
        ArrayList<Integer> ids = new ArrayList<>();
        int start = 0;
        int cursor = 0;
        while (cursor < text.length()) {
            // Longest added token starting at the cursor, found by walking the trie.
            AddedToken node = added;
            int matchedId = -1;
            int matchedEnd = cursor;
            AddedToken matchedNode = null;
            for (int index = cursor; index < text.length(); index++) {
                node = node.children.get(text.charAt(index));
                if (node == null) break;
                // Walking continues after a match so that the longest token wins.
                if (node.id >= 0) { matchedId = node.id; matchedEnd = index + 1; matchedNode = node; }
            }
            if (matchedId < 0) {
                // No token starts here, so this text stays in the pending plain segment.
                cursor += Character.charCount(text.codePointAt(cursor));
                continue;
            }
            if (matchedNode.stripLeft) {
                // Whitespace just before a stripLeft token is dropped from the plain text that
                // precedes it.
                while (cursor > start && Round6Views.isSpace(text.codePointBefore(cursor))) {
                    cursor -= Character.charCount(text.codePointBefore(cursor));
                }
            }
            encodePlain(text.substring(start, cursor), ids);
            ids.add(matchedId);
            cursor = matchedEnd;
            start = cursor;
        }
        // Encodes the plain text left after the last added token.
        encodePlain(text.substring(start), ids);
        return ids;
    }

    private void encodePlain(String text, List<Integer> output) {
        if (text.isEmpty()) return;
        String marked = text.replace(' ', SPACE);
        // Every segment begins with the marker, and each word starts at a marker: "ab cd" becomes
        // "▁ab▁cd", which splits into "▁ab" and "▁cd".
        if (marked.charAt(0) != SPACE) marked = SPACE + marked;
        int start = 0;
        for (int index = 1; index <= marked.length(); index++) {
            if (index == marked.length() || marked.charAt(index) == SPACE) {
                encodeWord(marked.substring(start, index), output);
                start = index;
            }
        }
    }

    private void encodeWord(String word, List<Integer> output) {
        // Three ids per char covers the worst case: a BMP char gives at most 3 UTF-8 bytes, and a
        // surrogate pair (two chars) gives 4.
        int[] value = new int[word.length() * 3];
        int count = 0;
        for (int index = 0; index < word.length();) {
            int code = word.codePointAt(index);
            int position = Arrays.binarySearch(characters, code);
            if (position >= 0) {
                value[count++] = characterIds[position];
            } else {
                // Unknown characters fall back to their UTF-8 byte tokens.
                for (byte utf8 : new String(Character.toChars(code)).getBytes(StandardCharsets.UTF_8)) {
                    value[count++] = byteIds[utf8 & 0xff];
                }
            }
            index += Character.charCount(code);
        }
        // previous and next form a doubly linked list over the surviving slots, and slots removed
        // by a merge hold -1 in value.
        int[] previous = new int[count];
        int[] next = new int[count];
        PriorityQueue<Pair> pairs = new PriorityQueue<>();
        for (int index = 0; index < count; index++) {
            previous[index] = index - 1;
            next[index] = index + 1 < count ? index + 1 : -1;
            enqueue(index, value, next, pairs);
        }
        // Merge the lowest-ranked pair first; stale queue entries are skipped.
        while (!pairs.isEmpty()) {
            Pair pair = pairs.remove();
            int left = pair.at;
            int right = next[left];
            // An entry is stale if its right neighbour is gone, its left slot was merged away, or
            // the pair no longer matches the key it was queued for.
            if (right < 0 || value[left] < 0 || key(value[left], value[right]) != pairKeys[pair.entry]) continue;
            value[left] = mergedIds[pair.entry];
            value[right] = -1;
            next[left] = next[right];
            if (next[left] >= 0) previous[next[left]] = left;
            // The merged symbol can now form new pairs with both of its neighbours.
            enqueue(previous[left], value, next, pairs);
            enqueue(left, value, next, pairs);
        }
        // A merge always keeps the left slot, so slot 0 is never removed and the walk starts
        // there.
        for (int index = 0; index >= 0; index = next[index]) output.add(value[index]);
    }

    private void enqueue(int left, int[] value, int[] next, PriorityQueue<Pair> pairs) {
        // Only pairs that have a merge entry are queued.
        if (left < 0 || next[left] < 0) return;
        int entry = Arrays.binarySearch(pairKeys, key(value[left], value[next[left]]));
        if (entry >= 0) pairs.add(new Pair(left, entry, ranks[entry]));
    }

    private static final class AddedToken {
        final Map<Character, AddedToken> children = new HashMap<>();
        int id = -1;
        boolean stripLeft;
    }

    private static final class Pair implements Comparable<Pair> {
        final int at;
        final int entry;
        final int rank;

        Pair(int at, int entry, int rank) {
            this.at = at;
            this.entry = entry;
            this.rank = rank;
        }

        @Override public int compareTo(Pair other) {
            int ranked = Integer.compare(rank, other.rank);
            // The lowest rank merges first, and among equal ranks the leftmost pair merges first.
            return ranked == 0 ? Integer.compare(at, other.at) : ranked;
        }
    }
}
