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
        ArrayList<ExamQuestion> questions = WordRepository.loadQuestions(activity, bookId, paper.getId());
        // A null list gets a message, while an empty list still renders the header with no rows.
        // Question types outside 0–3 are skipped.
        if (questions == null) {
            AppState.showMessage(activity, "提示信息", "当前分段没有试题。");
            return;
        }
        String body = "";
        for (int iiii = 0; iiii < questions.size(); iiii++) {
            ExamQuestion itemx = questions.get(iiii);
            if (itemx.getU5() == 0) {
                // The single-choice answer is stored as an option number. If it cannot be parsed,
                // it falls back to option 0's label.
                String date = itemx.getU8().length() < 1 ? "无" : BookApi.getLabelByIndex(itemx.getU7(), AppState.parseInt(itemx.getU8(), 0));
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + date + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 1) {
                String date = itemx.getU8().length() < 1 ? "无" : BookApi.encodeLabels(itemx.getU7(), StringUtils.defaultIfEmpty(itemx.getU8(), "无"));
                body += "<tr><td valign=top><B>" + itemx.getU15() + "" + "</B></td><td colspan=2>答案：<font color=blue>" + date + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 2) {
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + itemx.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 3) {
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + itemx.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            }
        }
        String date = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td width=8%>&nbsp;</td>"
                + "<td>总分：" + paper.getU11() + "</td>"
                + "<td nowrap>限时：" + (paper.getU5() == 0 ? "" : (paper.getU5() / 60) + "分" + (paper.getU5() % 60) + "秒") + "</td></tr>"
                + body
                + "</table>"
                + "</body>"
                + "</html>";
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "" + paper.getU3() + "答案：", date);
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
        ArrayList<ExamQuestion> questions = WordRepository.loadQuestions(activity, bookId, paper.getId());
        if (questions == null) {
            AppState.showMessage(activity, "提示信息", "当前分段没有试题。");
            return;
        }
        String body = "";
        String item = "";
        for (int iiii = 0; iiii < questions.size(); iiii++) {
            ExamQuestion itemx = questions.get(iiii);
            if (itemx.getU5() == 0) {
                String date = itemx.getU8().length() < 1 ? "无" : BookApi.getLabelByIndex(itemx.getU7(), AppState.parseInt(itemx.getU8(), 0));
                // 用户回答
                String done = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + iiii);
                // Right or wrong is an exact string match with the stored answer. A missing stored
                // answer never matches.
                if (itemx.getU8().equals(done)) {
                    item = "<font color=green>对</font>";
                } else {
                    int sel = -1;
                    try {
                        // An answer that is negative or cannot be parsed, including the
                        // -index*1000 value stored when nothing was chosen, is shown as "未选".
                        sel = Integer.parseInt(done);
                    } catch (Exception e) {
                    }
                    // The wrong-answer cell closes its row and opens a new row with an empty first
                    // cell. The explanation cell written after it then falls on a third row, under
                    // the user's answer.
                    item = "<font color=red>错</font></td><td colspan=2>回答：" + (sel > -1 ? BookApi.getLabelByIndex(itemx.getU7(), sel) : "未选") + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + date + "</font></td></tr>"
                        + "<tr><td valign=top>" + item + "</td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 1) {
                String date = itemx.getU8().length() < 1 ? "无" : BookApi.encodeLabels(itemx.getU7(), StringUtils.defaultIfEmpty(itemx.getU8(), "无"));
                // 用户回答
                String done = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + iiii);
                if (itemx.getU8().equals(done)) {
                    item = "<font color=green>对</font>";
                } else {
                    // An empty answer is replaced with "未选" before it is passed to optionLabels.
                    item = "<font color=red>错</font></td><td colspan=2>回答：" + BookApi.encodeLabels(itemx.getU7(), StringUtils.defaultIfEmpty(done, "未选")) + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + date + "</font></td></tr>"
                        + "<tr><td valign=top>" + item + "</td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 2) {
                // 用户回答
                String done = BookDataStore.getKeyValue(activity, "" + chapterId + "." + sectionId + "." + paper.getId() + "." + iiii);
                // Fill-in answers are matched against getU14() here without trimming, while
                // grading trims it.
                if (itemx.getU14().equals(done)) {
                    item = "<font color=green>对</font>";
                } else {
                    item = "<font color=red>错</font></td><td colspan=2>回答：" + StringUtils.defaultIfEmpty(done, "未答") + "</td></tr><tr>"
                            + "<td>&nbsp;"
                    ;
                }
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + itemx.getU14() + "</font></td></tr>"
                        + "<tr><td valign=top>" + item + "</td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            } else if (itemx.getU5() == 3) {
                // Essay questions show only the reference answer, with no right or wrong cell.
                body += "<tr><td valign=top><B>" + itemx.getU15() + "</B></td><td colspan=2>答案：<font color=blue>" + itemx.getU14() + "</font></td></tr>"
                        + "<tr><td>&nbsp; </td><td colspan=2>解释：" + (itemx.getU9().length() < 1 ? "无" : itemx.getU9()) + "</td></tr>";
            }
        }
        String date = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td width=8%>&nbsp;</td>"
                + "<td>总分：" + paper.getU11() + "</td>"
                + "<td nowrap>限时：" + (paper.getU5() == 0 ? "" : (paper.getU5() / 60) + "分" + (paper.getU5() % 60) + "秒") + "</td></tr>"
                + body
                + "</table>"
                + "</body>"
                + "</html>";
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "" + paper.getU3() + "测试回顾：", date);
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
        String date;
        String tip = "";
        String success = "";
        T3 review = BookDataStore.getTestResult(activity, bookId, chapterId);
        JSONObject score = null;
        JSONObject limit = null;
        try {
            // If the record is missing or either JSON field fails to parse, score or limit stays
            // null and the "not found" row is shown.
            score = new JSONObject(review.getU3());
            limit = new JSONObject(review.getU7());
        } catch (
                Exception e
                ) {
        }
        if (review == null || score == null || limit == null) {
            success = "<tr><td colspan=2>没找到本次测试各分段回答数据。</td></tr>";
        } else {
            for (int iiii = 0; iiii < papers.size(); iiii++) {
                Bookmark itemx = papers.get(iiii);
                // A paper whose getU7() is 0 is the whole paper. It gives only the title and no
                // score row.
                if (itemx.getU7() == 0) {
                    // 整体试卷
                    tip = itemx.getU3();
                } else {
                    try {
                        // A section with no entry in either JSON object throws here and is left
                        // out silently.
                        int use = limit.getInt("" + itemx.getId());
                        success += "<tr><td>" + itemx.getU3() + "</td><td>得分：" + score.getInt("" + itemx.getId()) + "</td></tr><tr><td>用时：</td><td>" + (use / 60) + "分" + (use % 60) + "秒</td></tr>";
                    } catch (Exception ee) {
                    }
                }
            }
        }
        date = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">"
                + "<tr><td colspan=2 align=center>" + tip + "</td></tr>"
                + (review == null ? "" : "<tr><td>总分：</td><td><b>" + review.getU4() + "</b> [不包括填空题问答题]</td>"
                + "<tr><td>总用时：</td><td>" + (review.getU5() / 60) + "分" + (review.getU5() % 60) + "秒</td></tr>"
                + "<tr><td>模式：</td><td>" + (review.getU6() == 1 ? "练习" : "测试") + "</td></tr>"
                + "<tr><td>时间：</td><td>" + (review.getId() / 100000000) + "年" + (review.getId() / 1000000 % 100) + "月" + (review.getId() / 10000 % 100) + "日" + (review.getId() / 100 % 100) + "时" + (review.getId() % 100) + "分</td></tr>")
                + success
                + "<tr><td colspan=2>提示：<br>1，如要检查错误，请导航到相应分段，然后点击“回顾”按钮查看。<br>2，填空题和问答题请自行判分。"
                + "</td></tr>"
                + "</table>"
                + "</body>"
                + "</html>";
        StringUtils.showHtml(activity, "file:///android_asset/wolib.html", "测试结果：", date);
    }

    /**
     * 在 WebView 中显示测试记录列表。
     *
     * @param activity  宿主 Activity
     * @param wv        目标 WebView
     * @param papers    当前章节下的试卷列表（papers.get(0) 为整体试卷）
     * @param bookId    当前教材 ID
     * @param chapterId 章节 ID
     */
    public static void showReviewList(Activity activity, WebView wv, ArrayList<Bookmark> papers, long bookId, long chapterId) {
        String date;
        // The list must be non-empty. The first paper supplies the header only when it is the
        // whole paper.
        Bookmark tip = papers.get(0);
        if (tip.getU7() == 0) {
            // 整体试卷
            int limit = tip.getU5();
            date = "";
            date += "<tr><td colspan=4><b>" + tip.getU3() + "</b></td></tr>"
                    + "<tr><td colspan=4>" + (limit == 0 ? "不限时" : "限时：" + (limit / 60) + "分" + (limit % 60) + "秒") + "</td></tr>";
        } else {
            date = "";
        }
        ArrayList<T3> static_variable = BookDataStore.listTestResults(activity, chapterId);
        if (static_variable == null || static_variable.size() == 0) {
            date += "<tr><td colspan=4><b>提示信息</b>：当前试题还没有测试记录。</td></tr>";
        } else {
            date += "<tr><td nowrap>测试时间</td><td nowrap>得分</td><td>&nbsp;</td><td>&nbsp;</td></tr>";
            for (int iiii = 0; iiii < static_variable.size(); iiii++) {
                T3 itemx = static_variable.get(iiii);
                // The buttons only navigate to "doReview=<id>" or "removeReview=<id>", resolved
                // against the base URL. The record id is the only data they carry.
                date += "<tr><td>" + itemx.getId() + "</td><td>" + itemx.getU4() + "</td><td><input type=button onclick='javascript: location.href=\"doReview=" + itemx.getId() + "\";' value='回顾'/></td><td><input type=button onclick='javascript: location.href=\"removeReview=" + itemx.getId() + "\";' value='删除'/></td></tr>";
            }
        }
        String item = "<html><head>"
                + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body topmargin=0 leftmargin=0><table width=\"100%\" border=\"1\" cellpadding=\"1\" cellspacing=\"0\">"
                + "" + date
                + "<tr><td colspan=4>提示：<br>1，点击“回顾”查看详情。<br>2，填空题和问答题请自行判分。"
                + "</td></tr>"
                + "</table>"
                + "</body>"
                + "</html>";
        wv.loadDataWithBaseURL(
                "file:///android_asset/wolib.html",
                item,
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
        BookDataStore.clearSavedAnswers(activity, papers, bookId, chapterId, index);
        BookDataStore.deleteTestResult(activity, chapterId, index);
    }

    /**
     * 构建试题视图列表。
     *
     * @param activity  宿主 Activity
     * @param layout    目标 LinearLayout 容器
     * @param questions 试题列表
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    public static void buildQuestionViews(Activity activity, LinearLayout layout, ArrayList<ExamQuestion> questions, HashMap<String, String> hm, long grp) {
        Button tvDone;
        try {
            // Only a null list shows the "no questions" button. An empty list adds nothing.
            if (questions == null) {
                tvDone = new Button(activity);
                tvDone.setBackgroundResource(R.drawable.btnb);
                tvDone.setText("本分段没有试题！");
                tvDone.setTextColor(Color.WHITE);
                layout.addView(tvDone);
            } else {
                for (int iiii = 0; iiii < questions.size(); iiii++) {
                    ExamQuestion item = questions.get(iiii);
                    // Each add method catches its own errors. A failing question is left out, and
                    // the following questions are still built.
                    if (item.getU5() == 0) {
                        // 单选题
                        addSingleChoice(activity, layout, iiii, item, hm, grp);
                    } else if (item.getU5() == 1) {
                        // 多选题
                        addMultiChoice(activity, layout, iiii, item, hm, grp);
                    } else if (item.getU5() == 2) {
                        // 填空题
                        addFillBlanks(activity, layout, iiii, item, hm, grp);
                    } else if (item.getU5() == 3) {
                        // 问答题
                        addEssayAnswer(activity, layout, iiii, item, hm, grp);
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
     * @param item      试题对象
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    private static void addSingleChoice(Activity activity, LinearLayout layout, int index, ExamQuestion item, HashMap<String, String> hm, long grp) {
        try {
            LinearLayout arr = new LinearLayout(activity);
            arr.setOrientation(LinearLayout.HORIZONTAL);
            Button tvSingleChoice = new Button(activity);
            tvSingleChoice.setBackgroundResource(R.drawable.btnb);
            tvSingleChoice.setText(item.getU15());
            tvSingleChoice.setTextColor(Color.WHITE);
            arr.addView(tvSingleChoice);
            RadioGroup rbu = new RadioGroup(activity);
            // collectAnswers finds this group again by index + 100, so both places must use the
            // same formula.
            rbu.setId(index + 100);
            rbu.setOrientation(LinearLayout.HORIZONTAL);
            // Answers in hm are keyed by the section index and the question index, such as "3.2".
            // collectAnswers and gradeAndSaveTest read the same keys.
            String kk = grp + "." + index;
            String vv = StringUtils.nullToEmpty(hm.get(kk));
            int check = -1;
            for (int jjjj = 0; jjjj < item.getU6(); jjjj++) {
                RadioButton choice = new RadioButton(activity);
                // Option ids are index * 1000 + option number, so question 2 uses ids 2000, 2001
                // and so on. This keeps questions apart only while a question has fewer than 1000
                // options. collectAnswers rebuilds the same ids.
                choice.setId(index * 1000 + jjjj);
                choice.setText(BookApi.getLabelByIndex(item.getU7(), jjjj));
                choice.setTextColor(Color.BLACK);
                rbu.addView(choice);
                if (vv.equals("" + jjjj)) {
                    check = index * 1000 + jjjj;
                }
            }
            // When no stored answer matches an option, check stays -1 and the group is shown with
            // nothing selected.
            rbu.check(check);
            arr.addView(rbu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(arr);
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
     * @param item      试题对象
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    private static void addMultiChoice(Activity activity, LinearLayout layout, int index, ExamQuestion item, HashMap<String, String> hm, long grp) {
        try {
            LinearLayout arr = new LinearLayout(activity);
            arr.setOrientation(LinearLayout.HORIZONTAL);
            Button tvSingleChoice = new Button(activity);
            tvSingleChoice.setBackgroundResource(R.drawable.btnb);
            tvSingleChoice.setText(item.getU15());
            tvSingleChoice.setTextColor(Color.WHITE);
            arr.addView(tvSingleChoice);
            LinearLayout rbu = new LinearLayout(activity);
            rbu.setOrientation(LinearLayout.HORIZONTAL);
            String kk = grp + "." + index;
            String vv = StringUtils.nullToEmpty(hm.get(kk));
            for (int jjjj = 0; jjjj < item.getU6(); jjjj++) {
                CheckBox choice = new CheckBox(activity);
                choice.setId(index * 1000 + jjjj);
                choice.setText(BookApi.getLabelByIndex(item.getU7(), jjjj));
                choice.setTextColor(Color.BLACK);
                if (AppState.listContains("" + jjjj, vv)) {
                    choice.setChecked(true);
                } else {
                    choice.setChecked(false);
                }
                rbu.addView(choice);
            }
            arr.addView(rbu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(arr);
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
     * @param item      试题对象
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    private static void addFillBlanks(Activity activity, LinearLayout layout, int index, ExamQuestion item, HashMap<String, String> hm, long grp) {
        String[] vvv = null;
        try {
            LinearLayout arr = new LinearLayout(activity);
            arr.setOrientation(LinearLayout.HORIZONTAL);
            Button tvSingleChoice = new Button(activity);
            tvSingleChoice.setBackgroundResource(R.drawable.btnb);
            tvSingleChoice.setText(item.getU15());
            tvSingleChoice.setTextColor(Color.WHITE);
            arr.addView(tvSingleChoice);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout rbu = new LinearLayout(activity);
            rbu.setOrientation(LinearLayout.VERTICAL);
            String kk = grp + "." + index;
            String vv = StringUtils.nullToEmpty(hm.get(kk));
            try {
                // splitAnswers must undo the ";" join done in collectAnswers. When it fails or
                // returns fewer parts, the remaining fields start empty.
                vvv = StringUtils.splitAnswers(vv);
            } catch (Exception e) {
            }
            for (int jjjj = 0; jjjj < item.getU6(); jjjj++) {
                EditText choice = new EditText(activity);
                choice.setId(index * 1000 + jjjj);
                choice.setMaxLines(1);
                if (vvv != null && vvv.length > jjjj) {
                    choice.setText(vvv[jjjj]);
                } else {
                    choice.setText("");
                }
                rbu.addView(choice, lp);
            }
            arr.addView(rbu, lp);
            layout.addView(arr);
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
     * @param item      试题对象
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    private static void addEssayAnswer(Activity activity, LinearLayout layout, int index, ExamQuestion item, HashMap<String, String> hm, long grp) {
        try {
            LinearLayout arr = new LinearLayout(activity);
            arr.setOrientation(LinearLayout.HORIZONTAL);
            Button tvSingleChoice = new Button(activity);
            tvSingleChoice.setBackgroundResource(R.drawable.btnb);
            tvSingleChoice.setText(item.getU15());
            tvSingleChoice.setTextColor(Color.WHITE);
            arr.addView(tvSingleChoice);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout rbu = new LinearLayout(activity);
            rbu.setOrientation(LinearLayout.VERTICAL);
            String kk = grp + "." + index;
            String vv = StringUtils.nullToEmpty(hm.get(kk));
            EditText choice = new EditText(activity);
            // An essay has one field, with the same id as option 0, and collectAnswers reads it
            // back by that id.
            choice.setId(index * 1000 + 0);
            choice.setLines(10);
            choice.setText(vv);
            rbu.addView(choice, lp);
            arr.addView(rbu, lp);
            layout.addView(arr);
        } catch (
                Exception e
                ) {
        }
    }

    /**
     * 收集当前 Dialog 中所有试题的答案并写入 HashMap。
     *
     * @param dia       当前分段对应的 Dialog
     * @param questions 试题列表
     * @param hm        用户答案缓存 HashMap
     * @param grp       分段索引
     */
    public static void collectAnswers(Dialog dia, ArrayList<ExamQuestion> questions, HashMap<String, String> hm, long grp) {
        // One try covers the whole loop. A missing view or a failed cast stops collection for that
        // question and for every later one, and their earlier values in hm stay as they were.
        try {
            if (questions != null) {
                for (int iiii = 0; iiii < questions.size(); iiii++) {
                    ExamQuestion item = questions.get(iiii);
                    if (item.getU5() == 0) {
                        // 单选题
                        RadioGroup rb = (RadioGroup) dia.findViewById(iiii + 100);
                        // When nothing is checked, the group returns -1, so the stored value is -1
                        // - index * 1000, for example -2001 for question 2. This value can never
                        // equal a non-negative answer index.
                        int jjjj = rb.getCheckedRadioButtonId() - (iiii * 1000);
                        hm.put(grp + "." + iiii, "" + jjjj);
                    } else if (item.getU5() == 1) {
                        // 多选题
                        String rb = "";
                        for (int jjjj = 0; jjjj < item.getU6(); jjjj++) {
                            CheckBox ed = (CheckBox) dia.findViewById(iiii * 1000 + jjjj);
                            if (ed.isChecked()) {
                                // The multi-choice answer is whatever string addItem builds.
                                // Grading compares it with getU8() as a whole string, so the
                                // stored correct answer must use the same format and order.
                                rb = AppState.appendToList(jjjj + "", rb);
                            }
                        }
                        hm.put(grp + "." + iiii, rb);
                    } else if (item.getU5() == 2) {
                        // 填空题
                        String rb = "";
                        for (int jjjj = 0; jjjj < item.getU6(); jjjj++) {
                            EditText ed = (EditText) dia.findViewById(iiii * 1000 + jjjj);
                            String uuuu = StringUtils.nullToEmpty(ed.getText().toString()).trim();
                            // Blanks are joined with ";" even when they are empty, so three blanks
                            // with the middle one empty give "a;;c". This string is compared
                            // exactly with the trimmed getU14().
                            rb = jjjj == 0 ? uuuu : rb + ";" + uuuu;
                        }
                        hm.put(grp + "." + iiii, rb);
                    } else if (item.getU5() == 3) {
                        // 问答题
                        EditText ed = (EditText) dia.findViewById(iiii * 1000 + 0);
                        String uuuu = StringUtils.nullToEmpty(ed.getText().toString()).trim();
                        hm.put(grp + "." + iiii, uuuu);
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
     * @param hm        用户答案缓存 HashMap
     * @param uid       当前 userId
     * @param bookId    教材 ID
     * @param chapterId 章节 ID
     * @param tt        测试开始时间（毫秒）
     * @param grp       分段索引
     * @param practiceMode 练习/测试模式（1=练习，其他=测试）
     */
    public static void gradeAndSaveTest(Activity activity, ArrayList<ExamQuestion> questions, HashMap<String, String> hm, long uid, long bookId, long chapterId, long tt, long grp, int practiceMode) {
        // Any failure, such as stored JSON that cannot be parsed, leaves the database record
        // unchanged.
        try {
            float ok = 0.0f;
            if (questions != null) {
                T3 cc = BookDataStore.getTestResult(activity, bookId, chapterId);
                JSONObject score = null;
                JSONObject limit = null;
                if (cc == null) {
                    score = new JSONObject();
                    limit = new JSONObject();
                    cc = new T3();
                } else {
                    score = new JSONObject(cc.getU3());
                    limit = new JSONObject(cc.getU7());
                }
                for (int iiii = 0; iiii < questions.size(); iiii++) {
                    ExamQuestion item = questions.get(iiii);
                    String vv = StringUtils.nullToEmpty(hm.get(grp + "." + iiii)).trim();
                    if (item.getU5() == 0) {
                        // 单选题
                        if (item.getU8().equals(vv)) {
                            // A question with no positive weight in getU12() counts as 1 point.
                            // The sum is a float and is rounded once at the end, so 2.5 + 1 gives
                            // 3.5, which becomes 4.
                            ok += item.getU12() > 0 ? item.getU12() : 1.0f;
                        }
                    } else if (item.getU5() == 1) {
                        // 多选题
                        if (item.getU8().equals(vv)) {
                            ok += item.getU12() > 0 ? item.getU12() : 1.0f;
                        }
                    } else if (item.getU5() == 2) {
                        // 填空题
                        if (item.getU14().trim().equals(vv)) {
                            ok += item.getU12() > 0 ? item.getU12() : 1.0f;
                        }
                    } else if (item.getU5() == 3) {
                        // 问答题，不好评判
                    }
                    // Each trimmed answer is saved under bookId.chapterId.grp.index, whether it is
                    // right or wrong.
                    BookDataStore.putKeyValue(activity, bookId + "." + chapterId + "." + grp + "." + iiii, vv);
                }
                int ss = Math.round(ok);
                // Elapsed time is in whole seconds since tt, which is in milliseconds.
                int use = (int) ((System.currentTimeMillis() - tt) / 1000);
                // Section score and time are keyed by the decimal string of grp. showTestResult
                // looks them up by each paper's id, so grp must match the paper id for a section
                // row to appear.
                // A section graded again replaces its entries, so the totals drop its old ones.
                int oldScore = score.optInt("" + grp), oldUse = limit.optInt("" + grp);
                score.put("" + grp, ss);
                limit.put("" + grp, use);
                // A record whose id is below 1 is treated as new and gets chapterId as its id.
                if (cc.getId() < 1) {
                    cc.setId(chapterId);
                    cc.setU1(uid);
                    cc.setU2(bookId);
                    cc.setU3(score.toString());
                    cc.setU4(ss);
                    cc.setU5(use);
                    cc.setU6(practiceMode);
                    cc.setU7(limit.toString());
                } else {
                    cc.setU3(score.toString());
                    // For an existing record, the total score and total time add this run's
                    // values, less those of an earlier grading of the same grp.
                    cc.setU4(ss + cc.getU4() - oldScore);
                    cc.setU5(cc.getU5() + use - oldUse);
                    cc.setU7(limit.toString());
                }
                BookDataStore.saveTestResult(activity, cc);
            }
        } catch (
                Exception e
                ) {
        }
    }
}
