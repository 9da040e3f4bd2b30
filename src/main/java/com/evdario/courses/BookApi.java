package com.evdario.courses;

import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.bean.U5;
import com.evdario.crypto.StreamCipher;

import org.json.JSONObject;

public class BookApi {

    public static final String[] questionTypes = {"单选题", "多选题", "填空题", "问答题"};

    public static final String[] labelDescriptions = {
            "英文大写字母ABCD-Z",
            "英文小写字母abcd-z",
            "数字1234-26",
            "汉字一二三四-二十六",
            "罗马大写字母Ⅰ/Ⅱ/Ⅲ/Ⅳ-XXVI",
            "圈号数字①②③④-⑩",
            "对错（对错）",
            "括号数字⑴⑵⑶⑷-⒇",
            "罗马小写字母ⅰ/ⅱ/ⅲ/ⅳ-xxvi",
            "数字点号⒈⒉⒊⒋-⒛"};

    public static final String[] upperLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public static final String[] lowerLetters = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    public static final String[] numerals = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26"};

    public static final String[] chineseNumerals = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十", "二十一", "二十二", "二十三", "二十四", "二十五", "二十六"};

    public static final String[] romanNumerals = {"Ⅰ", "Ⅱ", "Ⅲ", "Ⅳ", "Ⅴ", "Ⅵ", "Ⅶ", "Ⅷ", "Ⅸ", "Ⅹ", "Ⅺ", "Ⅻ", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX", "XXI", "XXII", "XXIII", "XXIV", "XXV", "XXVI"};

    public static final String[] lowerRomanNumerals = {"ⅰ", "ⅱ", "ⅲ", "ⅳ", "ⅴ", "ⅵ", "ⅶ", "ⅷ", "ⅸ", "ⅹ", "xi", "xii", "xiii", "xiv", "xv", "xvi", "xvii", "xviii", "xix", "xx", "xxi", "xxii", "xxiii", "xxiv", "xxv", "xxvi"};

    public static final String[] circledNumbers = {"①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩"};

    public static final String[] parenthesizedNumbers = {"⑴", "⑵", "⑶", "⑷", "⑸", "⑹", "⑺", "⑻", "⑼", "⑽", "⑾", "⑿", "⒀", "⒁", "⒂", "⒃", "⒄", "⒅", "⒆", "⒇"};

    public static final String[] dotNumbers = {"⒈", "⒉", "⒊", "⒋", "⒌", "⒍", "⒎", "⒏", "⒐", "⒑", "⒒", "⒓", "⒔", "⒕", "⒖", "⒗", "⒘", "⒙", "⒚", "⒛"};

    public static final String[] trueFalseLabels = {"对", "错"};

    // Books are grouped into directories of 500 ids each.
    public static String getBookDir(long bookId) {
        // Id 1234 gives "books/u2"; ids 0 to 499 all share "books/u0".
        return "books/u" + (bookId / 500);
    }

    /**
     * Each category is one decimal digit of typeCode, returned at its place value. For 12345678
     * the results are TYPE_BOOK 8, TYPE_WORD 70, TYPE_WORDS 600, TYPE_MP3 5000, TYPE_LANGUAGE
     * 40000, TYPE_TEST 300000, TYPE_CONTENT 2000000 and TYPE_CHAPTER 10000000. Unknown names give
     * 0, a negative code gives negative digits, and a null name throws.
     */
    public static int extractTypeValue(int typeCode, String bookType) {
        int result = 0;
        if (bookType.equals("TYPE_BOOK")) {
            result = typeCode % 10;
        } else if (bookType.equals("TYPE_WORD")) {
            result = (typeCode % 100 / 10) * 10;
        } else if (bookType.equals("TYPE_WORDS")) {
            result = (typeCode % 1000 / 100) * 100;
        } else if (bookType.equals("TYPE_MP3")) {
            result = (typeCode % 10000 / 1000) * 1000;
        } else if (bookType.equals("TYPE_LANGUAGE")) {
            result = (typeCode % 100000 / 10000) * 10000;
        } else if (bookType.equals("TYPE_TEST")) {
            result = (typeCode % 1000000 / 100000) * 100000;
        } else if (bookType.equals("TYPE_CONTENT")) {
            result = (typeCode % 10000000 / 1000000) * 1000000;
        } else if (bookType.equals("TYPE_CHAPTER")) {
            result = (typeCode % 100000000 / 10000000) * 10000000;
        }
        return result;
    }

    /**
     * Spans are appended in a fixed order: content, word, words, media, language, exercises. The
     * TYPE_CONTENT and TYPE_CHAPTER digits add nothing.
     */
    public static String buildLabelHtml(int typeCode) {
        String typeLabel = "";

        int bookSubType = extractTypeValue(typeCode, "TYPE_BOOK");
        // Digit 0 and negative digits also show 文本.
        if (bookSubType <= 1) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">文本</span>";
        } else if (bookSubType == 2) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">双语</span>";
        } else if (bookSubType == 3) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
        } else if (bookSubType == 4) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
        } else if (bookSubType == 5) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
        } else if (bookSubType == 6) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
        } else if (bookSubType == 7) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">ZIP</span>";
        } else if (bookSubType == 8) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">ZIP</span>";
        } else if (bookSubType == 9) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">EPUB</span>";
        }

        if (extractTypeValue(typeCode, "TYPE_WORD") == 30) {
            typeLabel += "<span class=\"label_fang g_tagSon2\">点词</span>";
        }

        if (extractTypeValue(typeCode, "TYPE_WORDS") > 0) {
            typeLabel += "<span class=\"label_fang g_tagSon3\">单词</span>";
        }

        int mediaType = extractTypeValue(typeCode, "TYPE_MP3");
        // Media digits 3, 4 and 5 add no span.
        if (mediaType != 0) {
            if (mediaType == 1000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">MP3</span>";
            } else if (mediaType == 2000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">MP3+字幕</span>";
            } else if (mediaType == 6000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">MP3</span>";
            } else if (mediaType == 7000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">MP3+字幕</span>";
            } else if (mediaType == 8000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">口语练习</span>";
            } else if (mediaType == 9000) {
                typeLabel += "<span class=\"label_fang g_tagSon4\">场景对话</span>";
            }
        }

        int langType = extractTypeValue(typeCode, "TYPE_LANGUAGE");
        // Language digit 1 adds nothing; only 2 and 5 produce a span.
        if (langType == 10000) {
        } else if (langType == 20000) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">英汉</span>";
        } else if (langType == 50000) {
            typeLabel += "<span class=\"label_fang g_tagSon1\">英语</span>";
        }

        if (extractTypeValue(typeCode, "TYPE_TEST") > 0) {
            typeLabel += "<span class=\"label_fang g_tagSon5\">习题</span>";
        }

        return typeLabel;
    }

    /**
     * Same style of spans, built from JSON keys UUW, UUM, UUD, UUT, UUC and UUR in that order.
     * Empty input, non-JSON input or input starting with "http:" gives "".
     */
    public static String buildTagsFromJson(String bookType) {
        String tagsHtml = "";
        if (bookType == null || bookType.trim().length() == 0 || bookType.startsWith("http:")) {
            return tagsHtml;
        }

        JSONObject bookTypeJs;
        try {
            bookTypeJs = new JSONObject(bookType.trim());
        } catch (Exception e) {
            return tagsHtml;
        }

        // Each key has its own try, so a missing or non-integer value skips only that tag.
        try {
            int typeVal = bookTypeJs.getInt("UUW");
            if (typeVal > 0) {
                tagsHtml += "<span class=\"label_fang g_tagSon3\">单词</span>";
            }
        } catch (Exception e) {
        }

        try {
            int mp3Type = bookTypeJs.getInt("UUM");
            // Any UUM of 1 or less that is present, including 0, still shows MP3.
            if (mp3Type <= 1) {
                tagsHtml += "<span class=\"label_fang g_tagSon4\">MP3</span>";
            } else if (mp3Type == 2) {
                tagsHtml += "<span class=\"label_fang g_tagSon4\">MP3+字幕</span>";
            } else if (mp3Type == 3) {
                tagsHtml += "<span class=\"label_fang g_tagSon4\">视频</span>";
            } else if (mp3Type == 4) {
                tagsHtml += "<span class=\"label_fang g_tagSon4\">视频+字幕</span>";
            }
        } catch (Exception e) {
        }

        try {
            int dialogueVal = bookTypeJs.getInt("UUD");
            if (dialogueVal > 0) {
                tagsHtml += "<span class=\"label_fang g_tagSon2\">场景对话</span>";
            }
        } catch (Exception e) {
        }

        try {
            int testVal = bookTypeJs.getInt("UUT");
            if (testVal > 0) {
                tagsHtml += "<span class=\"label_fang g_tagSon5\">习题</span>";
            }
        } catch (Exception e) {
        }

        try {
            int contentCode = bookTypeJs.getInt("UUC");
            if (contentCode <= 1) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
            } else if (contentCode == 2) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
            } else if (contentCode == 3) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
            } else if (contentCode == 4) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">双语</span>";
            } else if (contentCode == 5) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">双语</span>";
            } else if (contentCode == 6) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
            } else if (contentCode == 7) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">多媒体</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">双语</span>";
            } else if (contentCode == 8) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">漫画</span>";
            } else if (contentCode == 9) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">漫画</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">双语</span>";
            } else if (contentCode == 10) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">多媒体</span>";
            } else if (contentCode == 11) {
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon2\">多媒体</span>";
            } else if (contentCode == 12) {
                tagsHtml += "<span class=\"label_fang g_tagSon2\">多媒体</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
            } else if (contentCode == 13) {
                tagsHtml += "<span class=\"label_fang g_tagSon2\">多媒体</span>";
                tagsHtml += "<span class=\"label_fang g_tagSon1\">文本</span>";
            }
        } catch (Exception e) {
        }

        try {
            int testVal = bookTypeJs.getInt("UUR");
            if (testVal > 0) {
                tagsHtml += "<span class=\"label_fang g_tagSon2\">教辅</span>";
            }
        } catch (Exception e) {
        }

        return tagsHtml;
    }

    /**
     * A missing key, bad JSON and a stored 0 all return 0.
     */
    public static int getJsonInt(String json, String key) {
        int result = 0;
        if (json == null || json.trim().length() == 0 || json.startsWith("http:")) {
            return result;
        }
        try {
            result = new JSONObject(json.trim()).getInt(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads AppState.typeCode, not JSON. Results are at place value, so UUM gives 2000, not 2. UUC
     * reads the TYPE_CHAPTER digit. Unknown or null keys give 0.
     */
    public static int getTypeCode(String key) {
        int result = 0;
        try {
            if (key.equals("UUW")) {
                result = extractTypeValue(AppState.typeCode, "TYPE_WORDS");
            } else if (key.equals("UUM")) {
                result = extractTypeValue(AppState.typeCode, "TYPE_MP3");
            } else if (key.equals("UUL")) {
                result = extractTypeValue(AppState.typeCode, "TYPE_LANGUAGE");
            } else if (key.equals("UUT")) {
                result = extractTypeValue(AppState.typeCode, "TYPE_TEST");
            } else if (key.equals("UUC")) {
                result = extractTypeValue(AppState.typeCode, "TYPE_CHAPTER");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static String getJsonValue(String json, String key) {
        String result = "";
        if (json != null && json.trim().length() != 0 && !json.startsWith("http:")) {
            try {
                result = new JSONObject(json.trim()).getString(key);
            } catch (Exception e) {
            }
        }

        // Falls back to the current type code when the JSON has no value
        if (result.length() == 0) {
            try {
                // These fallback numbers are at place value (for example "2000"), while
                // buildTagsFromJson compares JSON values against 1 to 13.
                if (key.equals("UUW")) {
                    result = "" + extractTypeValue(AppState.typeCode, "TYPE_WORDS");
                } else if (key.equals("UUM")) {
                    result = "" + extractTypeValue(AppState.typeCode, "TYPE_MP3");
                } else if (key.equals("UUL")) {
                    result = "" + extractTypeValue(AppState.typeCode, "TYPE_LANGUAGE");
                } else if (key.equals("UUT")) {
                    result = "" + extractTypeValue(AppState.typeCode, "TYPE_TEST");
                } else if (key.equals("UUC")) {
                    result = "" + extractTypeValue(AppState.typeCode, "TYPE_CHAPTER");
                } else if (key.equals("UMU")) {
                    // Returns the whole trimmed input, so a string starting with "http:" comes
                    // back unchanged. A null json throws here and leaves "".
                    result = json.trim();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Label type codes: 0=A-Z, 1=a-z, 2=1-26, 3=一-二十六, 4=Ⅰ-XXVI, 5=①-⑩, 6=对错, 7=⑴-⒇, 8=ⅰ-xxvi, 9=⒈-⒛
    public static String getLabelByIndex(int labelType, int index) {
        // The index wraps by array length: type 5 with index 12 gives "③", and type 6 with index 3
        // gives "错". A negative index throws ArrayIndexOutOfBoundsException.
        String label;
        switch (labelType) {
            case 0: label = upperLetters[index % upperLetters.length]; break;
            case 1: label = lowerLetters[index % lowerLetters.length]; break;
            case 2: label = numerals[index % numerals.length]; break;
            case 3: label = chineseNumerals[index % chineseNumerals.length]; break;
            case 4: label = romanNumerals[index % romanNumerals.length]; break;
            case 5: label = circledNumbers[index % circledNumbers.length]; break;
            case 6: label = trueFalseLabels[index % trueFalseLabels.length]; break;
            case 7: label = parenthesizedNumbers[index % parenthesizedNumbers.length]; break;
            case 8: label = lowerRomanNumerals[index % lowerRomanNumerals.length]; break;
            case 9: label = dotNumbers[index % dotNumbers.length]; break;
            default: label = upperLetters[index % upperLetters.length]; break;
        }
        return label;
    }

    /**
     * Joins the labels with ";", so type 0 with indexes 0 and 2 gives "A;C". On any exception it
     * returns what was built so far.
     */
    public static String encodeLabels(int labelType, String keysInput) {
        String encoded = "";
        try {
            String[] parts = AppState.splitParts(keysInput);
            for (int i = 0; i < parts.length; i++) {
                if (encoded.length() == 0) {
                    encoded = getLabelByIndex(labelType, AppState.parseInt(parts[i], 0));
                } else {
                    encoded += ";" + getLabelByIndex(labelType, AppState.parseInt(parts[i], 0));
                }
            }
        } catch (Exception e) {
        }
        return encoded;
    }

    /**
     * The key depends on the id alone. Null input, empty input and a failed decrypt all give "",
     * so a failure looks the same as empty text.
     */
    public static String decryptWithBookKey(String book, long id) {
        String result = "";
        if (book == null || book.length() == 0) {
            return result;
        }
        try {
            StreamCipher decoder = new StreamCipher(
                    StreamCipher.keyFromId(id));
            result = decoder.decrypt(book);
        } catch (Exception e) {
        }
        return result;
    }

    public static String decryptWithKey(String passphrase, long id, String book) {
        String result = "";
        if (passphrase == null || passphrase.length() == 0) {
            return result;
        }
        try {
            // The hash input is the passphrase followed by the decimal id, so "abc" with 42 hashes
            // "abc42".
            StreamCipher decoder = new StreamCipher(
                    AppState.hashKey(passphrase + id));
            result = decoder.decrypt(book);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Key material of a type-100 book: the first stored value, or the book id when there is none.
     */
    public static String resolveKey(String stored, long bookId) {
        return (stored == null || stored.trim().length() == 0) ? "" + bookId : stored.trim();
    }

    /**
     * The passphrase for StringUtils.decodeWithKey: the seed followed by the second stored value.
     */
    public static String combineKey(String seed, long bookId, String stored) {
        return (seed == null ? "" + bookId : seed) + (stored == null ? "" : stored.trim());
    }

    /**
     * Returns null for null input, input under 3 characters ("{}" is 2), or any failure while
     * reading the sort key or the JSON, such as malformed or truncated JSON.
     */
    public static U5 parseBookInfo(String json) {
        U5 result = null;
        if (json == null || json.length() < 3) {
            return result;
        }

        try {
            // Each new book sorts after every stored one, using the current maximum plus one.
            int specID = BookDataStore.getMaxSortKey() + 1;

            result = new U5();
            JSONObject jsonOb = new JSONObject(json);

            long bookId = jsonOb.optLong("id");
            int typeCode = jsonOb.optInt("flag");
            // A missing id or flag reads as 0 and a missing woo as "", and both still go through
            // decoding.
            long[] specs = deriveSegmentValues(bookId, typeCode,
                    jsonOb.optString("woo"));

            result.setId(bookId);
            result.setU1(jsonOb.optString("bookName"));
            result.setU2(jsonOb.optString("bookName2"));
            // Slots 0 to 3 are narrowed to int, which drops high bits; slot 4 stays a long.
            result.setU15((int) specs[0]);
            result.setU3(typeCode);
            result.setU4(jsonOb.optInt("version"));
            result.setU7((int) specs[1]);
            result.setU5((int) specs[2]);
            result.setU6(specID);
            result.setU12(AppState.defaultSource);
            result.setU13(jsonOb.optString("href"));
            result.setU11(jsonOb.optString("file"));
            result.setU10(specs[4]);
            JSONObject extra = new JSONObject();
            extra.put("desc", jsonOb.optString("desc"));
            extra.put("memo", jsonOb.optString("memo"));
            extra.put("author", jsonOb.optString("author"));
            extra.put("publisher", jsonOb.optString("publisher"));
            extra.put("isbn", jsonOb.optString("isbn"));
            extra.put("publishTime", jsonOb.optString("publishTime"));
            extra.put("ad", (int) specs[3]);
            extra.put("url", jsonOb.optString("url"));
            result.setU14(extra.toString());
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    // Decodes the five packed values; key and field order depend on the id and flag.
    private static long[] deriveSegmentValues(long id, int typeCode, String woo) {
        // All five slots are always returned; if decoding or splitting throws, the result is {0,
        // 1, 0, 0, 0}.
        long[] specs = new long[5];
        specs[1] = 1L;

        long base = 5L * id;
        try {
            // Uses integer division throughout. For example, id 3 and flag 3 give 15/3 + 6/3 = 7,
            // and 7 % 6 = 1, so case 1 runs with key "4.12". A negative id or flag can give a
            // negative remainder, which falls into default.
            switch ((int) ((base / 3L + typeCode * 2 / 3) % 6L)) {
                case 0: {
                    // The key has the form "<number>.<number>". Arithmetic to the left of the
                    // first string is done numerically, so 2L * id is a product, not text.
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith(2L * id + "." + typeCode, woo));
                    // Fewer than five parts throws ArrayIndexOutOfBoundsException. A non-numeric
                    // part becomes 0 here, and that includes slot 1.
                    specs[0] = AppState.parseLongOr(parts[0], 0L);
                    specs[1] = AppState.parseLongOr(parts[1], 0L);
                    specs[2] = AppState.parseLongOr(parts[2], 0L);
                    specs[3] = AppState.parseLongOr(parts[3], 0L);
                    specs[4] = AppState.parseLongOr(parts[4], 0L);
                    break;
                }
                case 1: {
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith((3L * id) / 2L + "." + typeCode * 4, woo));
                    specs[0] = AppState.parseLongOr(parts[2], 0L);
                    specs[1] = AppState.parseLongOr(parts[0], 0L);
                    specs[2] = AppState.parseLongOr(parts[1], 0L);
                    specs[3] = AppState.parseLongOr(parts[4], 0L);
                    specs[4] = AppState.parseLongOr(parts[3], 0L);
                    break;
                }
                case 2: {
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith(4L * id + "." + typeCode / 2, woo));
                    specs[0] = AppState.parseLongOr(parts[2], 0L);
                    specs[1] = AppState.parseLongOr(parts[3], 0L);
                    specs[2] = AppState.parseLongOr(parts[4], 0L);
                    specs[3] = AppState.parseLongOr(parts[0], 0L);
                    specs[4] = AppState.parseLongOr(parts[1], 0L);
                    break;
                }
                case 3: {
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith((4L * id) / 3L + "." + typeCode * 2, woo));
                    specs[0] = AppState.parseLongOr(parts[3], 0L);
                    specs[1] = AppState.parseLongOr(parts[4], 0L);
                    specs[2] = AppState.parseLongOr(parts[1], 0L);
                    specs[3] = AppState.parseLongOr(parts[2], 0L);
                    specs[4] = AppState.parseLongOr(parts[0], 0L);
                    break;
                }
                case 4: {
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith((5L * id) / 4L + "." + typeCode % 1699, woo));
                    specs[0] = AppState.parseLongOr(parts[3], 0L);
                    specs[1] = AppState.parseLongOr(parts[2], 0L);
                    specs[2] = AppState.parseLongOr(parts[0], 0L);
                    specs[3] = AppState.parseLongOr(parts[1], 0L);
                    specs[4] = AppState.parseLongOr(parts[4], 0L);
                    break;
                }
                case 5: {
                    // 1699L + id is added before concatenation, so id 1 gives "1700." followed by
                    // three times the flag.
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith(1699L + id + "." + typeCode * 3, woo));
                    specs[0] = AppState.parseLongOr(parts[0], 0L);
                    specs[1] = AppState.parseLongOr(parts[1], 0L);
                    specs[2] = AppState.parseLongOr(parts[4], 0L);
                    specs[3] = AppState.parseLongOr(parts[3], 0L);
                    specs[4] = AppState.parseLongOr(parts[2], 0L);
                    break;
                }
                default: {
                    String[] parts = AppState.splitParts(
                            AppState.decodeWith(2L * id + "." + typeCode, woo));
                    specs[0] = AppState.parseLongOr(parts[0], 0L);
                    specs[1] = AppState.parseLongOr(parts[1], 0L);
                    specs[2] = AppState.parseLongOr(parts[2], 0L);
                    specs[3] = AppState.parseLongOr(parts[3], 0L);
                    specs[4] = AppState.parseLongOr(parts[4], 0L);
                    break;
                }
            }
        } catch (Exception e) {
            // Rebuilt from scratch because a case may have filled some slots before it threw.
            specs = new long[5];
            specs[1] = 1L;
        }
        return specs;
    }

    public static String buildBookUrl(U5 book) {
        String url = null;
        try {
            if (book.getU14() != null && book.getU14().length() > 6) {
                url = new JSONObject(book.getU14()).optString("url");
                if (url != null && url.length() > 6
                        && url.startsWith("wolib=")) {
                    url = url.substring("wolib=".length());
                    url = "http://" + AppConfig.downloadHost + "/" + url;
                }
            }

            if (url == null || url.length() < 7) {
                url = "http://" + AppConfig.downloadHost + "/"
                        + getBookDir(book.getId()) + "/";

                url += StoragePaths.getJetPath(book.getId(),
                        StoragePaths.getBookTypeCode(book.getU3()));
            }

        } catch (Exception e) {

        }
        // On an exception this returns whatever url held at that point, which is null when book is
        // null.
        return url;
    }

}
