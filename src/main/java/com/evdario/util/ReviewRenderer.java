/*
 * Renders exam questions two ways: as HTML pages (an answer key, a per-section review, an overall
 * result and a result list), and as Android input views added to a LinearLayout. Each input view
 * gets an id derived from its question index, so collectAnswers can find it again in the dialog.
 * buildQuestionViews fills the views from a shared HashMap keyed "section.index", and
 * collectAnswers writes them back to it. gradeAndSaveTest scores that map, saves each reply
 * through BookDataStore, and merges the section's score and time into the stored result record.
 * showTestResult and showReviewList read that record back.
 */
package com.evdario.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evdario.bean.Bookmark;
import com.evdario.bean.T3;
import com.evdario.bean.ExamQuestion;
import com.evdario.courses.BookApi;

import java.util.ArrayList;
import java.util.HashMap;

import me.misavex.library.newconceptuu.R;

import org.json.JSONObject;

/**
 * 测试回顾与题目视图渲染工具类。
 * <p>
 * 包括答案查看、测试回顾、测试结果展示、回顾列表渲染，以及题目视图的动态构建。
 */
public class ReviewRenderer {

    /**
     * 显示指定分段的所有试题答案。
     *
     * @param activity  宿主 Activity
     * @param bookId    当前教材 ID
     * @param paper     试卷 Bookmark 对象
     * @param chapterId 章节 ID
     * @param sectionId 分段 ID
     */
    public static void showSectionAnswers(Activity activity, long bookId, Bookmark paper, long chapterId, long sectionId) {
        // The list is loaded by the paper's id. Only a null list is reported as having no
        // questions, so an empty list yields a page with just the header row.
        ArrayList<ExamQuestion> questions = WordRepository.loadQuestions(activity, bookId, paper.getId());
        if (questions == null) {
            AppState.showMessage(activity, "提示信息", "当前分段没有试题。");
            return;
        }
        String body = "";
        // Each question adds two rows: its text from getU15 with the correct answer, then the
        // explanation from getU9, or 无 when that is empty. The value of getU5 picks the branch,
        // and a value outside 0 to 3 adds nothing.
        for (int i = 0; i < questions.size(); i++) {
            ExamQuestion question = questions.get(i);
            if (question.getU5() == 0) {
                // In branch 0 the stored key getU8 is read as an option index, with 0 passed as
                // the fallback to AppState.parseInt, and getLabelByIndex turns that index into a
                // label.
                String answer = question.getU8().length() < 1 ? "无" : BookApi.getLabelByIndex(question.getU7(), AppState.parseInt(question.getU8(), 0));
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 1) {
                // Branch 1 hands the whole getU8 string to encodeLabels rather than a single
                // index.
                String answer = question.getU8().length() < 1 ? "无" : BookApi.encodeLabels(question.getU7(), StringUtils.defaultIfEmpty(question.getU8(), "无"));
                body += "<tr><td valign=top><B>" + question.getU15() + "" + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 2) {
                // Branches 2 and 3 show getU14 exactly as stored, with no label conversion.
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + question.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 3) {
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + question.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            }
        }
        // The limit cell splits getU5 seconds into minutes and seconds, so 125 gives 2分5秒. A limit
        // of 0 leaves the cell empty.
        String html = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td width=8%>&nbsp;</td>"
                + "<td>总分：" + paper.getU11() + "</td>"
                + "<td nowrap>限时：" + (paper.getU5() == 0 ? "" : (paper.getU5() / 60) + "分" + (paper.getU5() % 60) + "秒") + "</td></tr>"
                + body
                + "</table>"
                + "</body>"
                + "</html>";
        // The wolib.html asset serves as base URL, and the title is the paper's getU3 text
        // followed by 答案：.
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "" + paper.getU3() + "答案：", html);
    }

    /**
     * 显示指定分段的测试回顾（含对错标记和用户回答）。
     *
     * @param activity  宿主 Activity
     * @param bookId    当前教材 ID
     * @param paper     试卷 Bookmark 对象
     * @param chapterId 章节 ID
     * @param sectionId 分段 ID
     */
    public static void showSectionReview(Activity activity, long bookId, Bookmark paper, long chapterId, long sectionId) {
        // Loading and null handling match showSectionAnswers. This page also adds a right/wrong
        // mark and the user's reply for branches 0 to 2.
        ArrayList<ExamQuestion> questions = WordRepository.loadQuestions(activity, bookId, paper.getId());
        if (questions == null) {
            AppState.showMessage(activity, "提示信息", "当前分段没有试题。");
            return;
        }
        // mark is declared outside the loop and reassigned in branches 0 to 2 before each use.
        // Branch 3 writes a blank cell in its place.
        String body = "";
        String mark = "";
        for (int i = 0; i < questions.size(); i++) {
            ExamQuestion question = questions.get(i);
            if (question.getU5() == 0) {
                String answer = question.getU8().length() < 1 ? "无" : BookApi.getLabelByIndex(question.getU7(), AppState.parseInt(question.getU8(), 0));
                // 用户回答
                String given = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + i);
                if (question.getU8().equals(given)) {
                    mark = "<font color=green>对</font>";
                } else {
                    // A reply that is null or not an integer makes parseInt throw, which leaves
                    // chosen at -1 and shows 未选.
                    int chosen = -1;
                    try {
                        chosen = Integer.parseInt(given);
                    } catch (Exception e) {
                    }
                    // The wrong mark closes its own cell, adds a cell with the reply, ends the row
                    // and opens a new row with a blank cell. This lets the explanation cell
                    // appended after it still line up. A reply of 2 shows the label
                    // getLabelByIndex gives for index 2.
                    mark = "<font color=red>错</font></td><td colspan=2>回答：" + (chosen > -1 ? BookApi.getLabelByIndex(question.getU7(), chosen) : "未选") + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                        + "<tr><td valign=top>" + mark + "</td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 1) {
                String answer = question.getU8().length() < 1 ? "无" : BookApi.encodeLabels(question.getU7(), StringUtils.defaultIfEmpty(question.getU8(), "无"));
                // 用户回答
                String given = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + i);
                // The whole stored string is compared with the whole reply, so any difference in
                // the items or their order marks it wrong.
                if (question.getU8().equals(given)) {
                    mark = "<font color=green>对</font>";
                } else {
                    // The reply string goes through encodeLabels, with 未选 given to defaultIfEmpty
                    // as the fallback for an empty reply.
                    mark = "<font color=red>错</font></td><td colspan=2>回答：" + BookApi.encodeLabels(question.getU7(), StringUtils.defaultIfEmpty(given, "未选")) + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + answer + "</font></td></tr>"
                        + "<tr><td valign=top>" + mark + "</td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 2) {
                // 用户回答
                String given = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + i);
                // Fill-in compares getU14 with the reply exactly, with no trimming on this page.
                if (question.getU14().equals(given)) {
                    mark = "<font color=green>对</font>";
                } else {
                    mark = "<font color=red>错</font></td><td colspan=2>回答：" + StringUtils.defaultIfEmpty(given, "未答") + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + question.getU14() + "</font></td></tr>"
                        + "<tr><td valign=top>" + mark + "</td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            } else if (question.getU5() == 3) {
                // Branch 3 gets no mark and no reply, only the answer and the explanation.
                body += "<tr><td valign=top><B>" + question.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + question.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (question.getU9().length() < 1 ? "无" : question.getU9()) + "</td></tr>";
            }
        }
        String html = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td width=8%>&nbsp;</td>"
                + "<td>总分：" + paper.getU11() + "</td>"
                + "<td nowrap>限时：" + (paper.getU5() == 0 ? "" : (paper.getU5() / 60) + "分" + (paper.getU5() % 60) + "秒") + "</td></tr>"
                + body
                + "</table>"
                + "</body>"
                + "</html>";
        // The title ends with 测试回顾：, which sets it apart from the answer page.
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "" + paper.getU3() + "测试回顾：", html);
    }

    /**
     * 显示测试结果页面。
     *
     * @param activity  宿主 Activity
     * @param papers    当前章节下的试卷列表
     * @param bookId    当前教材 ID
     * @param chapterId 章节 ID
     */
    public static void showTestResult(Activity activity, ArrayList<Bookmark> papers, long bookId, long chapterId) {
        String html;
        String title = "";
        String rows = "";
        // The record for this book and chapter carries two JSON objects keyed by paper id: section
        // scores in getU3 and section seconds in getU7, as gradeAndSaveTest writes them.
        T3 review = BookDataStore.getTestResult(activity, bookId, chapterId);
        JSONObject score = null;
        JSONObject times = null;
        try {
            // If the record is missing or either JSON field fails to parse, score or times stays
            // null and the "not found" row is shown.
            score = new JSONObject(review.getU3());
            times = new JSONObject(review.getU7());
        } catch (
                Exception e
                ) {
        }
        // Section rows are built only when the record and both JSON objects are present.
        if (review == null || score == null || times == null) {
            rows = "<tr><td colspan=2>没找到本次测试各分段回答数据。</td></tr>";
        } else {
            // Papers whose getU7 is 0 only set the page title. If several do, the last one in the
            // list wins.
            for (int i = 0; i < papers.size(); i++) {
                Bookmark paper = papers.get(i);
                if (paper.getU7() == 0) {
                    // 整体试卷
                    title = paper.getU3();
                } else {
                    try {
                        // A paper missing either entry throws here and is skipped, so only
                        // sections that were graded get rows. Seconds are split as elsewhere, so
                        // 95 gives 1分35秒.
                        int seconds = times.getInt("" + paper.getId());
                        rows += "<tr><td>" + paper.getU3() + "</td><td>得分：" + score.getInt("" + paper.getId()) + "</td></tr><tr><td>用时：</td><td>" + (seconds / 60) + "分" + (seconds % 60) + "秒</td></tr>";
                    } catch (Exception ee) {
                    }
                }
            }
        }
        // The summary rows depend only on the record itself, so they appear even when its JSON
        // could not be parsed. The 时间 row reads the record id as decimal digits yyyyMMddHHmm: id /
        // 100000000 is the year, then two digits each for month, day, hour and minute.
        html = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td colspan=2 align=center>" + title + "</td></tr>"
                + (review == null ? "" : "<tr><td>总分：</td><td><b>" + review.getU4() + "</b> [不包括填空题问答题]</td>"
                + "<tr><td>总用时：</td><td>" + (review.getU5() / 60) + "分" + (review.getU5() % 60) + "秒</td></tr>"
                + "<tr><td>模式：</td><td>" + (review.getU6() == 1 ? "练习" : "测试") + "</td></tr>"
                + "<tr><td>时间：</td><td>" + (review.getId() / 100000000) + "年" + (review.getId() / 1000000 % 100) + "月" + (review.getId() / 10000 % 100) + "日" + (review.getId() / 100 % 100) + "时" + (review.getId() % 100) + "分</td></tr>")
                + rows
                + "<tr><td colspan=2>提示：<br>1，如要检查错误，请导航到相应分段，然后点击“回顾”按钮查看。<br>2，填空题和问答题请自行判分。"
                + "</td></tr>"
                + "</table>"
                + "</body>"
                + "</html>";
        // The result page goes through the same showHtml helper and asset base URL as the section
        // pages.
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "测试结果：", html);
    }

    /**
     * 在 WebView 中显示测试记录列表。
     *
     * @param activity  宿主 Activity
     * @param webView        目标 WebView
     * @param papers    当前章节下的试卷列表（papers.get(0) 为整体试卷）
     * @param bookId    当前教材 ID
     * @param chapterId 章节 ID
     */
    public static void showReviewList(Activity activity, WebView webView, ArrayList<Bookmark> papers, long bookId, long chapterId) {
        String rows;
        // papers must hold at least one element, since get(0) throws on an empty list.
        Bookmark first = papers.get(0);
        // The heading with title and limit appears only when the first paper's getU7 is 0. A limit
        // of 0 shows 不限时.
        if (first.getU7() == 0) {
            // 整体试卷
            int limit = first.getU5();
            rows = "";
            rows += "<tr><td colspan=4><b>" + first.getU3() + "</b></td></tr>"
                    + "<tr><td colspan=4>" + (limit == 0 ? "不限时" : "限时：" + (limit / 60) + "分" + (limit % 60) + "秒") + "</td></tr>";
        } else {
            rows = "";
        }
        // Result records are looked up by chapterId.
        ArrayList<T3> results = BookDataStore.listTestResults(activity, chapterId);
        // A null or empty list gets a single hint row in place of the column headers.
        if (results == null || results.size() == 0) {
            rows += "<tr><td colspan=4><b>提示信息</b>：当前试题还没有测试记录。</td></tr>";
        } else {
            rows += "<tr><td nowrap>测试时间</td><td nowrap>得分</td><td>&nbsp;</td><td>&nbsp;</td></tr>";
            for (int i = 0; i < results.size(); i++) {
                T3 result = results.get(i);
                // Each row shows the record id and score, plus two buttons that set location.href
                // to doReview=<id> or removeReview=<id>. These are relative URLs, resolved against
                // the base URL passed below.
                rows += "<tr><td>" + result.getId() + "</td><td>" + result.getU4() + "</td><td><input type=button onclick='javascript: location.href=\"doReview=" + result.getId() + "\";' value='回顾'/></td><td><input type=button onclick='javascript: location.href=\"removeReview=" + result.getId() + "\";' value='删除'/></td></tr>";
            }
        }
        String html = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\">"
                + "" + rows
                + "<tr><td colspan=4>提示：<br>1，点击“回顾”查看详情。<br>2，填空题和问答题请自行判分。"
                + "</td></tr>"
                + "</table>"
                + "</body>"
                + "</html>";
        webView.loadDataWithBaseURL(
                "file:///android_asset/wolib.html",
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * 清除指定章节/分段的测试记录。
     *
     * @param activity  宿主 Activity
     * @param papers    Bookmark 列表
     * @param bookId    教材 ID
     * @param chapterId 章节 ID
     * @param index     分段索引
     */
    public static void resetTestRecords(Activity activity, ArrayList<Bookmark> papers, long bookId, long chapterId, long index) {
        // Saved answers are cleared first, then the result record for chapterId and index is
        // deleted. Both calls receive the same index.
        BookDataStore.clearSavedAnswers(activity, papers, bookId, chapterId, index);
        BookDataStore.deleteTestResult(activity, chapterId, index);
    }

    /**
     * 构建试题视图列表。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param questions 试题列表
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    public static void buildQuestionViews(Activity activity, LinearLayout layout, ArrayList<ExamQuestion> questions, HashMap<String, String> answers, long section) {
        Button noQuestions;
        try {
            // A null list gets one notice button, while an empty list adds nothing.
            if (questions == null) {
                noQuestions = new Button(activity);
                noQuestions.setBackgroundResource(R.drawable.btnb);
                noQuestions.setText("本分段没有试题！");
                noQuestions.setTextColor(Color.WHITE);
                layout.addView(noQuestions);
            } else {
                // Views are added in list order, and the loop index becomes the id base for each
                // add method. collectAnswers must therefore receive the same list in the same
                // order.
                for (int i = 0; i < questions.size(); i++) {
                    ExamQuestion question = questions.get(i);
                    if (question.getU5() == 0) {
                        // 单选题
                        addSingleChoice(activity, layout, i, question, answers, section);
                    } else if (question.getU5() == 1) {
                        // 多选题
                        addMultiChoice(activity, layout, i, question, answers, section);
                    } else if (question.getU5() == 2) {
                        // 填空题
                        addFillBlanks(activity, layout, i, question, answers, section);
                    } else if (question.getU5() == 3) {
                        // 问答题
                        addEssayAnswer(activity, layout, i, question, answers, section);
                    }
                }
            }
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 添加单选题视图。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param index     题目索引
     * @param question      试题对象
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    private static void addSingleChoice(Activity activity, LinearLayout layout, int index, ExamQuestion question, HashMap<String, String> answers, long section) {
        try {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button title = new Button(activity);
            title.setBackgroundResource(R.drawable.btnb);
            title.setText(question.getU15());
            title.setTextColor(Color.WHITE);
            row.addView(title);
            RadioGroup group = new RadioGroup(activity);
            // The group id is index + 100, e.g. 102 for the third question. collectAnswers finds
            // the group by this id.
            group.setId(index + 100);
            group.setOrientation(LinearLayout.HORIZONTAL);
            // Entries in answers are keyed by the section index and the question index, such as "3.2".
            // collectAnswers and gradeAndSaveTest read the same keys.
            String key = section + "." + index;
            String answer = StringUtils.nullToEmpty(answers.get(key));
            int check = -1;
            // getU6 options are created, each labelled by getLabelByIndex for its position.
            for (int j = 0; j < question.getU6(); j++) {
                RadioButton choice = new RadioButton(activity);
                // Option ids are index * 1000 + j, e.g. 2003 for option 3 of question 2. They stay
                // distinct across questions as long as each has fewer than 1000 options.
                choice.setId(index * 1000 + j);
                choice.setText(BookApi.getLabelByIndex(question.getU7(), j));
                choice.setTextColor(Color.BLACK);
                group.addView(choice);
                // The cached answer is the option index as a string, so "1" selects the second
                // option.
                if (answer.equals("" + j)) {
                    check = index * 1000 + j;
                }
            }
            // check stays -1 when nothing matched, and RadioGroup.check(-1) clears the selection.
            group.check(check);
            row.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(row);
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 添加多选题视图。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param index     题目索引
     * @param question      试题对象
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    private static void addMultiChoice(Activity activity, LinearLayout layout, int index, ExamQuestion question, HashMap<String, String> answers, long section) {
        try {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button title = new Button(activity);
            title.setBackgroundResource(R.drawable.btnb);
            title.setText(question.getU15());
            title.setTextColor(Color.WHITE);
            row.addView(title);
            LinearLayout options = new LinearLayout(activity);
            options.setOrientation(LinearLayout.HORIZONTAL);
            // The key is the same as for single choice. The cached value is the list that
            // collectAnswers built with AppState.appendToList.
            String key = section + "." + index;
            String answer = StringUtils.nullToEmpty(answers.get(key));
            for (int j = 0; j < question.getU6(); j++) {
                CheckBox choice = new CheckBox(activity);
                // Checkbox ids follow the same index * 1000 + j scheme, so collectAnswers can read
                // each box.
                choice.setId(index * 1000 + j);
                choice.setText(BookApi.getLabelByIndex(question.getU7(), j));
                choice.setTextColor(Color.BLACK);
                // A box is ticked when listContains finds its index in the cached list.
                if (AppState.listContains("" + j, answer)) {
                    choice.setChecked(true);
                } else {
                    choice.setChecked(false);
                }
                options.addView(choice);
            }
            row.addView(options, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(row);
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 添加填空题视图。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param index     题目索引
     * @param question      试题对象
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    private static void addFillBlanks(Activity activity, LinearLayout layout, int index, ExamQuestion question, HashMap<String, String> answers, long section) {
        String[] blanks = null;
        try {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button title = new Button(activity);
            title.setBackgroundResource(R.drawable.btnb);
            title.setText(question.getU15());
            title.setTextColor(Color.WHITE);
            row.addView(title);
            // One LayoutParams instance is shared by every field and by the column itself.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout fields = new LinearLayout(activity);
            fields.setOrientation(LinearLayout.VERTICAL);
            String key = section + "." + index;
            String answer = StringUtils.nullToEmpty(answers.get(key));
            try {
                // The cached answer is split with splitAnswers. A failure leaves blanks null, so
                // every field starts empty.
                blanks = StringUtils.splitAnswers(answer);
            } catch (Exception e) {
            }
            // One single-line field is made per getU6, with ids index * 1000 + j. Fields beyond
            // the split parts start empty, so 3 fields with 2 parts leave the third blank.
            for (int j = 0; j < question.getU6(); j++) {
                EditText choice = new EditText(activity);
                choice.setId(index * 1000 + j);
                choice.setMaxLines(1);
                if (blanks != null && blanks.length > j) {
                    choice.setText(blanks[j]);
                } else {
                    choice.setText("");
                }
                fields.addView(choice, lp);
            }
            row.addView(fields, lp);
            layout.addView(row);
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 添加问答题视图。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param index     题目索引
     * @param question      试题对象
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    private static void addEssayAnswer(Activity activity, LinearLayout layout, int index, ExamQuestion question, HashMap<String, String> answers, long section) {
        try {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button title = new Button(activity);
            title.setBackgroundResource(R.drawable.btnb);
            title.setText(question.getU15());
            title.setTextColor(Color.WHITE);
            row.addView(title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout fields = new LinearLayout(activity);
            fields.setOrientation(LinearLayout.VERTICAL);
            String key = section + "." + index;
            String answer = StringUtils.nullToEmpty(answers.get(key));
            EditText choice = new EditText(activity);
            // A single ten-line field gets id index * 1000, the id collectAnswers reads for this
            // branch.
            choice.setId(index * 1000 + 0);
            choice.setLines(10);
            // The cached text is shown as is, and is empty when the map has no entry.
            choice.setText(answer);
            fields.addView(choice, lp);
            row.addView(fields, lp);
            layout.addView(row);
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 收集当前 Dialog 中所有试题的答案并写入 HashMap。
     *
     * @param dialog       当前分段对应的 Dialog
     * @param questions 试题列表
     * @param answers        用户答案缓存 HashMap
     * @param section       分段索引
     */
    public static void collectAnswers(Dialog dialog, ArrayList<ExamQuestion> questions, HashMap<String, String> answers, long section) {
        // One try covers the whole loop. A missing view or a failed cast stops collection for that
        // question and for every later one, and their earlier values in answers stay as they were.
        try {
            // A null list leaves answers untouched.
            if (questions != null) {
                for (int i = 0; i < questions.size(); i++) {
                    ExamQuestion question = questions.get(i);
                    if (question.getU5() == 0) {
                        // 单选题
                        RadioGroup group = (RadioGroup) dialog.findViewById(i + 100);
                        // The option index is recovered by subtracting i * 1000 from the checked
                        // id. With nothing selected, getCheckedRadioButtonId returns -1, so
                        // question 2 stores -2001, which no option index equals.
                        int j = group.getCheckedRadioButtonId() - (i * 1000);
                        answers.put(section + "." + i, "" + j);
                    } else if (question.getU5() == 1) {
                        // 多选题
                        String answer = "";
                        // Ticked indexes are added through AppState.appendToList in ascending j
                        // order. A question with no box ticked stores an empty string.
                        for (int j = 0; j < question.getU6(); j++) {
                            CheckBox field = (CheckBox) dialog.findViewById(i * 1000 + j);
                            if (field.isChecked()) {
                                answer = AppState.appendToList(j + "", answer);
                            }
                        }
                        answers.put(section + "." + i, answer);
                    } else if (question.getU5() == 2) {
                        // 填空题
                        String answer = "";
                        for (int j = 0; j < question.getU6(); j++) {
                            EditText field = (EditText) dialog.findViewById(i * 1000 + j);
                            String text = StringUtils.nullToEmpty(field.getText().toString()).trim();
                            // Texts are trimmed and joined with ';', so fields "a ", "" and "b"
                            // give "a;;b".
                            answer = j == 0 ? text : answer + ";" + text;
                        }
                        answers.put(section + "." + i, answer);
                    } else if (question.getU5() == 3) {
                        // 问答题
                        EditText field = (EditText) dialog.findViewById(i * 1000 + 0);
                        String text = StringUtils.nullToEmpty(field.getText().toString()).trim();
                        // The essay text is stored trimmed, under the same key form as the other
                        // branches.
                        answers.put(section + "." + i, text);
                    }
                }
            }
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 根据用户当前答案自动判分（不含问答题），并将结果写入数据库。
     *
     * @param activity  宿主 Activity
     * @param questions 试题列表
     * @param answers        用户答案缓存 HashMap
     * @param userId       当前 userId
     * @param bookId    教材 ID
     * @param chapterId 章节 ID
     * @param startTime        测试开始时间（毫秒）
     * @param section       分段索引
     * @param practiceMode 练习/测试模式（1=练习，其他=测试）
     */
    public static void gradeAndSaveTest(Activity activity, ArrayList<ExamQuestion> questions, HashMap<String, String> answers, long userId, long bookId, long chapterId, long startTime, long section, int practiceMode) {
        try {
            float points = 0.0f;
            if (questions != null) {
                // An existing record's JSON objects are parsed and extended, so other sections'
                // entries survive. Without a record, empty objects and a new record are used
                // instead.
                T3 record = BookDataStore.getTestResult(activity, bookId, chapterId);
                JSONObject score = null;
                JSONObject times = null;
                if (record == null) {
                    score = new JSONObject();
                    times = new JSONObject();
                    record = new T3();
                } else {
                    // A stored string that fails to parse throws here, and the outer catch then
                    // skips both grading and saving.
                    score = new JSONObject(record.getU3());
                    times = new JSONObject(record.getU7());
                }
                for (int i = 0; i < questions.size(); i++) {
                    ExamQuestion question = questions.get(i);
                    // Replies are trimmed before comparison, while getU8 is compared as stored.
                    String answer = StringUtils.nullToEmpty(answers.get(section + "." + i)).trim();
                    if (question.getU5() == 0) {
                        // 单选题
                        if (question.getU8().equals(answer)) {
                            // A question with a positive getU12 earns that many points, otherwise
                            // 1. Weights 0.5, 0.5 and 0 on three right answers give 2.0.
                            points += question.getU12() > 0 ? question.getU12() : 1.0f;
                        }
                    } else if (question.getU5() == 1) {
                        // 多选题
                        if (question.getU8().equals(answer)) {
                            points += question.getU12() > 0 ? question.getU12() : 1.0f;
                        }
                    } else if (question.getU5() == 2) {
                        // 填空题
                        if (question.getU14().trim().equals(answer)) {
                            // Fill-in counts only when the trimmed getU14 equals the whole joined
                            // reply, so each blank must match in order.
                            points += question.getU12() > 0 ? question.getU12() : 1.0f;
                        }
                    } else if (question.getU5() == 3) {
                        // 问答题，不好评判
                    }
                    // Each trimmed answer is saved under bookId.chapterId.section.index, whether it is
                    // right or wrong.
                    BookDataStore.putKeyValue(activity, bookId + "." + chapterId + "." + section + "." + i, answer);
                }
                // Math.round rounds half up, so 2.5 points are saved as 3.
                int sectionScore = Math.round(points);
                // Elapsed time is in whole seconds since startTime, which is in milliseconds.
                int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                // Section score and time are keyed by the decimal string of section. showTestResult
                // looks them up by each paper's id, so section must match the paper id for a section
                // row to appear.
                // A section graded again replaces its entries, so the totals drop its old ones.
                int oldScore = score.optInt("" + section), oldSeconds = times.optInt("" + section);
                score.put("" + section, sectionScore);
                times.put("" + section, seconds);
                // A record id below 1 marks a new record. It takes chapterId as its id, and this
                // section's score and seconds become its totals.
                if (record.getId() < 1) {
                    record.setId(chapterId);
                    record.setU1(userId);
                    record.setU2(bookId);
                    record.setU3(score.toString());
                    record.setU4(sectionScore);
                    record.setU5(seconds);
                    record.setU6(practiceMode);
                    record.setU7(times.toString());
                } else {
                    record.setU3(score.toString());
                    // For an existing record, the total score and total time add this run's
                    // values, less those of an earlier grading of the same section.
                    record.setU4(sectionScore + record.getU4() - oldScore);
                    record.setU5(record.getU5() + seconds - oldSeconds);
                    record.setU7(times.toString());
                }
                // The record is saved only after both JSON strings and the totals are updated, so
                // a failure earlier saves nothing.
                BookDataStore.saveTestResult(activity, record);
            }
        } catch (
                Exception e
                ) {
        }
    }
}
