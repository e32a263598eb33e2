/*
 * Guesses a shelf category from a book's title or author by matching keywords against a normalized
 * form of the text, returning an empty string when nothing matches. normalized folds accents, case
 * and punctuation so that the text and the keyword lists compare in one form.
 */
package tech.obrinia.companion;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class ShelfRules {
    /**
     * The first entry of each row is the category returned; the rest are its keywords, already
     * written in normalized form. Rows are tried in order, so an earlier row wins a shared
     * keyword.
     */
    private static final String[][] SUBJECTS = {
        {"科幻", "science fiction", "sci fi", "科幻"},
        {"财经", "finance", "financial", "investing", "investment",
            "money", "accounting", "economics", "税务", "投资", "经济学", "财富", "理财"},
        {"自然", "ocean", "oceans", "oceanography", "ecology",
            "wildlife", "botany", "zoology", "海洋", "生态", "植物", "动物", "自然"},
        {"技术工程", "engineering", "programming", "algorithms", "software",
            "electronics", "architecture", "算法", "编程", "计算机",
            "工程", "人工智能"},
        {"历史", "history", "historical", "biography", "dynasty",
            "历史", "王朝", "传记", "通史"},
        {"文学", "novel", "novels", "fiction", "poems", "poetry",
            "stories", "memoir", "小说", "散文", "诗集", "诗歌", "文学"},
        {"法律合同", "law", "legal", "contracts", "法律", "合同", "法学"},
        {"教育研究", "research", "teaching", "education", "教育",
            "研究方法", "教学", "教材"},
        {"商业运营", "management", "marketing", "business", "供应链",
            "管理学", "市场营销"},
        {"生活事务", "travel", "cookbook", "gardening", "旅行",
            "食谱", "园艺"},
        {"艺术设计", "photography", "design", "painting", "摄影",
            "绘画", "艺术", "设计"},
    };
    private static final String[] FICTION_AUTHORS = {
        "andy weir", "isaac asimov", "ursula k le guin", "ray bradbury",
        "jules verne", "octavia e butler", "jane austen", "agatha christie",
        "fredrik backman", "liu cixin", "刘慈欣", "安迪威尔", "儒勒凡尔纳",
        // A middle dot between given name and surname normalizes to a space.
        "安迪 威尔", "儒勒 凡尔纳"};
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    /**
     * NFKD splits accented letters so the combining marks can be removed, then every run of
     * non-letter, non-digit characters becomes one space; e.g. "Le Guin, Ursula K." becomes "le
     * guin ursula k".
     */
    static String normalized(String value) {
        String folded = MARKS.matcher(Normalizer.normalize(value,
            Normalizer.Form.NFKD)).replaceAll("");
        return SEPARATORS.matcher(folded.toLowerCase(Locale.ROOT))
            .replaceAll(" ").trim();
    }

    static String title(String value) {
        // Padding with spaces lets whole-word checks match at the start and end. For example,
        // "Science-Fiction Tales" becomes " science fiction tales ", which hits science fiction in
        // the first row before the literature row's fiction is reached.
        String title = " " + normalized(value) + " ";
        for (String[] rule : SUBJECTS) {
            for (int index = 1; index < rule.length; index++) {
                String word = rule[index];
                // ASCII keywords must match whole words; others match anywhere
                boolean matched = word.charAt(0) < 128
                    ? title.contains(" " + word + " ")
                    : title.contains(word);
                if (matched) return rule[0];
            }
        }
        return "";
    }

    static String author(String value) {
        String author = normalized(value);
        // The match is exact after normalization, so "Isaac Asimov" matches but "Asimov, Isaac"
        // does not.
        for (String fiction : FICTION_AUTHORS)
            if (fiction.equals(author)) return "文学";
        return "";
    }
}
