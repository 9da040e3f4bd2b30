/*
 * Runs a timed spelling drill in a full-window dialog: a word is chosen, its pronunciation and
 * meaning are shown, and the player rebuilds the word by tapping sixteen letter tiles before a
 * countdown ends. Button listeners and a weakly held handler share the dialog's fields. The
 * handler drives a fixed message chain from a short intro, through one-second ticks, to grading,
 * which stores a right or wrong record through BookDataStore. Tile contents live in
 * currentLetters, and a snapshot is pushed to letterHistory after each press so undo can roll
 * back. A worker thread finds or downloads the word's MP3 and reports back through handler
 * messages for playback or error toasts.
 */
package com.evdario.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.bean.U7;
import com.evdario.bean.Word;
import com.evdario.bean.WordCard;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.NetworkUtils;
import com.evdario.util.ResourceLoader;
import com.evdario.util.StoragePaths;
import com.evdario.util.WordRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.misavex.library.newconceptuu.R;
import com.evdario.util.StringUtils;

public class WordPractiseDialog extends Dialog {

    private Context context;

    /**
     * Round phase read by the submit button. 0 means no round is running, so a press starts one. 1
     * means spelling is under way, so a press grades it. 2 marks a round being set up or graded,
     * and a press then does nothing.
     */
    private int state = 0;

    private TextView pronounceView;

    private TextView meaningView;

    private TextView timerView;

    private TextView hintView;

    private TextView wordView;

    private Button wordBtn1;

    private Button wordBtn2;

    private Button wordBtn3;

    private Button wordBtn4;

    private Button wordBtn5;

    private Button wordBtn6;

    private Button wordBtn7;

    private Button wordBtn8;

    private Button wordBtn9;

    private Button wordBtn10;

    private Button wordBtn11;

    private Button wordBtn12;

    private Button wordBtn13;

    private Button wordBtn14;

    private Button wordBtn15;

    private Button wordBtn16;

    private ImageButton readButton;

    private Button submitButton;

    private ImageButton undoButton;
    
    /**
     * Maps slot index 0 to 15 to its button, in the same order as currentLetters and the indexes
     * passed to onLetterPressed.
     */
    private Button[] wordButtons;

    /**
     * Letter on each of the 16 tiles, with an empty string for a tile already used; it stays null
     * until the first round fills it.
     */
    private String[] currentLetters;

    /**
     * Stack of tile snapshots: one is pushed when a round starts and one after each accepted
     * press, and undo pops them.
     */
    private List<String[]> letterHistory;

    /**
     * Word of the current round; its id is the spelling to match, and its U1 and U2 are shown in
     * the pronunciation and meaning views.
     */
    private Word currentWord;

    /**
     * Presses accepted in this round. A dot press counts once even when it adds two or three dots,
     * so it is compared with the word length after dot runs are collapsed.
     */
    private int filledCount;

    private Typeface typeface;

    /**
     * Tile characters, parallel to letterDrawables by index: entry j is drawn with
     * letterDrawables[j], so both arrays must keep the same 30-item order.
     */
    private String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h",
            "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u",
            "v", "w", "x", "y", "z", "'", " ", "-", "."};

    /**
     * Tile images in alphabet order; lookups that find no matching character use index 0.
     */
    private int[] letterDrawables = { R.drawable.worda, R.drawable.wordb,
            R.drawable.wordc, R.drawable.wordd, R.drawable.worde,
            R.drawable.wordf, R.drawable.wordg, R.drawable.wordh,
            R.drawable.wordi, R.drawable.wordj, R.drawable.wordk,
            R.drawable.wordl, R.drawable.wordm, R.drawable.wordn,
            R.drawable.wordo, R.drawable.wordp, R.drawable.wordq,
            R.drawable.wordr, R.drawable.words, R.drawable.wordt,
            R.drawable.wordu, R.drawable.wordv, R.drawable.wordw,
            R.drawable.wordx, R.drawable.wordy, R.drawable.wordz,
            R.drawable.wordacc,
          R.drawable.wordblank,R.drawable.worddash,R.drawable.worddot};
    
    /**
     * When not null, every round uses this word, the zone setup button is disabled and a round
     * starts by itself after onCreate.
     */
    private Word presetWord = null;

    private String audioUrl = null;
    
    /**
     * Characters typed so far, with each dot press expanded to the dot run the word uses.
     */
    private String typedAnswer = "";

    /**
     * Upper bound for the random word index. It is 0 until pickWord first sets it from the zone
     * preference, and is then kept for the life of this dialog.
     */
    private int wordCount = 0;

    /**
     * Seconds left in the round, and the gate for input. It is 100 before any round, counts down
     * during spelling, is 0 on timeout and -100 after a manual submit. Letter presses are accepted
     * only from 1 to 99.
     */
    private int timeLeft = 100;

    /**
     * 1-based zone chosen in the setup dialog and saved as PREF_WORDPRACTISE.
     */
    private int zoneIndex = 1;

    /**
     * Local MP3 path written by the audio worker thread and read when message 16 plays it.
     */
    private String audioPath = null;

    /**
     * Created with the dialog; its messages drive the round and carry results back from the audio
     * thread.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Chooses the dialog style by API level and sets the fullscreen flag and a fill-parent window
     * size; the flag is set again in onCreate after the title feature is requested.
     */
    public WordPractiseDialog(Context context, Word word,String audioUrl) {
        super(context, AppState.getApiLevel() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.presetWord = word;
        this.audioUrl = audioUrl;
        if(AppState.fullScreen){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which is why it comes first;
        // the window flags are reapplied after it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(AppState.fullScreen){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Portrait and landscape layouts must both supply every view id looked up below, or the
        // casts and listener calls fail.
        if(AppState.isPortrait(context)){
            this.setContentView(R.layout.word_practise);
        }else {
            this.setContentView(R.layout.word_practise_l);
        }
        
        
        pronounceView = (TextView) this.findViewById(R.id.pronounceTV);
        meaningView = (TextView) this.findViewById(R.id.meaningTV);
        timerView = (TextView) this.findViewById(R.id.timerTV);
        hintView = (TextView) this.findViewById(R.id.uuhintTV);
        wordView = (TextView) this.findViewById(R.id.uuwordTV);
        
        // Loaded from the app assets each time onCreate runs and applied only to the pronunciation
        // view.
        typeface=Typeface.createFromAsset(context.getAssets(), "segoeui.ttf");
        pronounceView.setTypeface(typeface);
                
        // Each of the 16 tile buttons passes its own 0-based slot to onLetterPressed; wordButtons
        // is filled in the same order below.
        wordBtn1 = (Button) this.findViewById(R.id.word1Btn);
        wordBtn1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(0);

            }
        });

        wordBtn2 = (Button) this.findViewById(R.id.word2Btn);
        wordBtn2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(1);

            }
        });

        wordBtn3 = (Button) this.findViewById(R.id.word3Btn);
        wordBtn3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(2);

            }
        });

        wordBtn4 = (Button) this.findViewById(R.id.word4Btn);
        wordBtn4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(3);

            }
        });

        wordBtn5 = (Button) this.findViewById(R.id.word5Btn);
        wordBtn5.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(4);

            }
        });

        wordBtn6 = (Button) this.findViewById(R.id.word6Btn);
        wordBtn6.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(5);

            }
        });

        wordBtn7 = (Button) this.findViewById(R.id.word7Btn);
        wordBtn7.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(6);

            }
        });

        wordBtn8 = (Button) this.findViewById(R.id.word8Btn);
        wordBtn8.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(7);

            }
        });

        wordBtn9 = (Button) this.findViewById(R.id.word9Btn);
        wordBtn9.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(8);

            }
        });

        wordBtn10 = (Button) this.findViewById(R.id.word10Btn);
        wordBtn10.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(9);

            }
        });

        wordBtn11 = (Button) this.findViewById(R.id.word11Btn);
        wordBtn11.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(10);

            }
        });

        wordBtn12 = (Button) this.findViewById(R.id.word12Btn);
        wordBtn12.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(11);

            }
        });

        wordBtn13 = (Button) this.findViewById(R.id.word13Btn);
        wordBtn13.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(12);

            }
        });

        wordBtn14 = (Button) this.findViewById(R.id.word14Btn);
        wordBtn14.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(13);

            }
        });

        wordBtn15 = (Button) this.findViewById(R.id.word15Btn);
        wordBtn15.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(14);

            }
        });

        wordBtn16 = (Button) this.findViewById(R.id.word16Btn);
        wordBtn16.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onLetterPressed(15);

            }
        });

        readButton = (ImageButton) this.findViewById(R.id.wordReadIbtn);
        readButton.setVisibility(View.VISIBLE);
        readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap stops playback if audio is playing; otherwise it starts the lookup thread.
                // The icon goes back to the play image only in the stop branch or when playAudio
                // finds no file.
                try{
                    if (AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().reset();
                        readButton.setImageResource(R.drawable.read1);
                    } else {
                        hintView.setText("正在下载MP3文件。。。");
                        // Disk and network work runs off the UI thread. Every result is sent as a
                        // handler message, 11 to 15 for errors and 16 for play, so views change
                        // only in handleMessage.
                        new Thread(){
                            public void run(){
                                // The preset word wins over the round's word. With neither, the
                                // thread ends without sending any message, and the downloading
                                // hint stays shown.
                                String wordId = null;
                                if(presetWord != null){
                                    wordId = presetWord.getId().trim();
                                }else if(currentWord != null){
                                    wordId = currentWord.getId().trim();
                                }else {
                                    return;
                                }
                                // A cached file skips all network steps.
                                if(StoragePaths.hasWordAudio(wordId)){
                                    audioPath = StoragePaths.ensureWordMp3Path(wordId);
                                    handler.sendEmptyMessage(16);
                                    return;
                                }
                                String mp3Url = audioUrl;
                                if(audioUrl != null && audioUrl.startsWith("http://") ){
                                    if(!NetworkUtils.isNetworkAvailable(context)){
                                        handler.sendEmptyMessage(12);
                                        return;
                                    }else if(!NetworkUtils.urlExists(audioUrl)){
                                        mp3Url = null;
                                    }
                                }
                                
                                // Only the first returned card's U5 is used as the MP3 address.
                                if(mp3Url == null){
                                    ArrayList<WordCard> cards = NetworkUtils.fetchWordCards(context, wordId);
                                    if(cards == null || cards.size() < 1){
                                        handler.sendEmptyMessage(15);
                                        return;
                                    }
                                    mp3Url = cards.get(0).getU5();
                                }
                                // Addresses shorter than five characters are treated as absent.
                                if(mp3Url == null || mp3Url.length() < 5){
                                    handler.sendEmptyMessage(15);
                                    return;
                                }
                                // loadResource returns either a path or one of the ERRO_ strings
                                // checked below; null is reported like a network error.
                                audioPath = ResourceLoader.loadResource(context, wordId, mp3Url, AppState.bookId);
                                if(audioPath == null || audioPath.equals("ERRO_NETWORK")){
                                    handler.sendEmptyMessage(12);
                                    return;
                                }else if(audioPath.equals("ERRO_PARAM")){
                                    handler.sendEmptyMessage(11);
                                    return;
                                }else if(audioPath.equals("ERRO_FILE_NONE")){
                                    handler.sendEmptyMessage(13);
                                    return;
                                }else if(audioPath.equals("ERRO_EXCEPTION")){
                                    handler.sendEmptyMessage(14);
                                    return;
                                }
                                handler.sendEmptyMessage(16);
                            }
                        }.start();
                    }
                }catch(Exception e){
                }
            }
        });

        // Stops audio before closing so it does not keep playing once the dialog is gone.
        Button quitButton = (Button) this.findViewById(R.id.wordQuitBtn);
        quitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (AudioPlayer.getInstance().isPlaying()) {
                    AudioPlayer.getInstance().reset();
                }
                dismiss();
            }
        });

        Button wordSetupBtn = (Button) this.findViewById(R.id.wordSetupBtn);
        // The zone choice only affects randomly picked words, so the button is disabled when a
        // preset word is given.
        if(presetWord == null ){
            wordSetupBtn.setEnabled(true);
        }else {
            wordSetupBtn.setEnabled(false);
        }
        wordSetupBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String[] zoneStrings = { "四级单词词组", "六级雅思托福研究生单词词组", "GRE单词词组" };
                // Converts the stored 1-based zone into the list's 0-based checked item.
                int storedIndex = AppState.parseInt(BookDataStore.getKeyValue(context, "PREF_WORDPRACTISE"), 1) - 1;
                zoneIndex = storedIndex + 1; // the stored zone stands until an item is tapped
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setIcon(R.drawable.icon_word).setTitle(
                                R.string.msg_selectzone)
                        .setSingleChoiceItems(zoneStrings, storedIndex, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Stored 1-based to match the values pickWord tests: 1, 2, or
                                // anything else for the last item.
                                zoneIndex = which + 1;
                            }
                        }).setPositiveButton(R.string.str_update,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Saved only by the update button; cancel keeps the stored
                                        // zone. pickWord reads the value only while wordCount is
                                        // 0, so a change does not alter a bound this dialog has
                                        // already set.
                                        BookDataStore.putKeyValue(context, "PREF_WORDPRACTISE", zoneIndex + "");
                                        AppState.showMessage(context, R.string.msg_hint, R.string.msg_selectzonedone);
                                        dialog.dismiss();
                                    }

                                }).setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                    }

                        }).create();
                alertDialog.show();
            }
        });

        Button wordHintBtn = (Button) this.findViewById(R.id.wordHintBtn);
        wordHintBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            }

        });

        undoButton = (ImageButton) this.findViewById(R.id.wordUndoIbtn);

        undoButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                undoLastLetter();
            }
        });

        submitButton = (Button) this.findViewById(R.id.wordSumbitBtn);

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                hintView.setText("");
                // Called on every submit press, before the state check.
                BookDataStore.resetDailyStats(context);
                // State 2 matches neither branch, so presses during the intro or grading are
                // ignored.
                if(state == 0){
                    handler.sendEmptyMessage(MessageHandler.MMTID_WORDPRACTISE_NEW);
                }else if(state == 1){
                    handler.sendEmptyMessage(MessageHandler.MMTID_WORDPRACTISE_SUBMIT);
                }
            }
        });

        // Slots and snapshots start empty and are filled when a round starts.
        currentLetters = new String[16];

        letterHistory = new ArrayList<String[]>();
        
        wordButtons = new Button[16];
        wordButtons[0] = wordBtn1;
        wordButtons[1] = wordBtn2;
        wordButtons[2] = wordBtn3;
        wordButtons[3] = wordBtn4;
        wordButtons[4] = wordBtn5;
        wordButtons[5] = wordBtn6;
        wordButtons[6] = wordBtn7;
        wordButtons[7] = wordBtn8;
        wordButtons[8] = wordBtn9;
        wordButtons[9] = wordBtn10;
        wordButtons[10] = wordBtn11;
        wordButtons[11] = wordBtn12;
        wordButtons[12] = wordBtn13;
        wordButtons[13] = wordBtn14;
        wordButtons[14] = wordBtn15;
        wordButtons[15] = wordBtn16;

        // With a preset word a round starts by itself; the 200 ms delay posts it after onCreate
        // returns.
        if(presetWord != null){
           hintView.setText("");
           handler.sendEmptyMessageDelayed(MessageHandler.MMTID_WORDPRACTISE_NEW, 200);
        }
    }
    
    protected void onStop(){
        try{
        // Drops pending intro, tick and grading messages so no timer keeps running after the
        // dialog stops.
        handler.removeCallbacksAndMessages(null);
        }catch(Exception e){
            
        }
        super.onStop();
    }
    
    /**
     * Redraws all 16 tiles from currentLetters. Each character is looked up in alphabet to get its
     * image, and empty slots show the plain btnb image. Used after undo and when a round starts.
     */
    private void refreshLetterButtons() {
        for (int i = 0;i < currentLetters.length; i++) {
            if(!"".equals(currentLetters[i])){
                // unknown letters fall back to the first drawable
                int index = 0;
                for(int j =0; j <alphabet.length; j++){
                    if(alphabet[j].equals(currentLetters[i])){
                        index = j;
                        break;
                    }
                }
                wordButtons[i].setBackgroundResource(letterDrawables[index]);
            }else {
                wordButtons[i].setBackgroundResource(R.drawable.btnb);
            }
        }
    }
    
    /**
     * Returns without grading while timeLeft is above 99, as it is before any round has started.
     */
    private void checkAnswer(){
        if(timeLeft > 99){
            return ;
        }
        // State 2 during grading keeps the submit button inert; it becomes 0 at the end so the
        // next press starts a new word.
        state = 2;
        boolean wrong = true;
        // Both sides are lowercased and every dot run is replaced by a space, '...' first, then
        // '..', then '.'. Example: word 'a..b' typed as a, dot, b gives 'a..b', and both become 'a
        // b'. A typed space therefore also matches a dot run.
        if(StringUtils.replace(StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", " "),"..", " "),".", " ").equals(StringUtils.replace(StringUtils.replace(StringUtils.replace(typedAnswer.toLowerCase(), "...", " "),"..", " "),".", " "))){
            hintView.setText("回答正确！\n重新开始练习吧。");
            wrong = false;
        }else {
            hintView.setText("回答错误！！！答案：" + currentWord.getId() + "\n重新开始练习吧。");
            wrong = true;
        }
        timerView.setText("");
        submitButton.setText(R.string.str_wordpractise);
        try{
        // The record takes the word's U2 as its U1 and the word's U1 as its U2. A wrong answer
        // sets U4 false and U6 to 1, a right one sets U5 to 1, and any failure while saving is
        // ignored.
        U7 record = new U7();
        record.setId(currentWord.getId());
        record.setU1(currentWord.getU2());
        record.setU2(currentWord.getU1());
        if(wrong){
            record.setU4(false);
            record.setU6(1);
        }else {
            record.setU5(1);
        }
        BookDataStore.saveWord(context, record);
        }catch(Exception e){
            
        }
        state = 0;
    }

    /**
     * Clears the typed answer and shows one '_ ' per character of the word after each '...' or
     * '..' is collapsed to one dot, since a dot press fills one blank; 'a..b' shows three blanks.
     */
    private void resetAnswerBlanks() {
        typedAnswer = "";
        filledCount = 0;
        String answer = "";
        int length = StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", "."), "..", ".").length();
        for (int i = 0; i < length; i++) {
            answer += "_ ";
        }
        wordView.setText(answer);
    }

    private void onLetterPressed(int letterPosition) {
        // Presses are ignored outside the spelling phase (timeLeft 1 to 99) and for tiles already
        // used.
        if(timeLeft > 99 || timeLeft < 1){
            return ;
        }
        if(!"".equals(currentLetters[letterPosition])){
            typedAnswer += currentLetters[letterPosition];
            // A dot press adds the whole dot run the word contains, so typedAnswer shows it as
            // written: for 'a..b' the answer becomes 'a..'. A run that appears only at index 0 is
            // not expanded, because indexOf must be above 0.
            if(currentLetters[letterPosition].equals(".")){
                if(currentWord.getId().indexOf("...") > 0){
                    typedAnswer += "..";
                }else if(currentWord.getId().indexOf("..") > 0){
                    typedAnswer += ".";
                }
            }
            String answer = typedAnswer;
            // Blanks left are the collapsed word length minus the presses so far; for 'a..b' after
            // two presses, 3 - 2 leaves one blank.
            int length = StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", "."), "..", ".").length();
            filledCount++;
            for (int i = 0; i < length - filledCount; i++) {
                answer += "_ ";
            }
            wordView.setText(answer);
            // The used tile is emptied before the refill so fillRandomLetters can find it.
            currentLetters[letterPosition] = "";
            wordButtons[letterPosition].setBackgroundResource(R.drawable.btnb);
            fillRandomLetters();
            // This is a snapshot of the board after this press and its refill. Undo restores the
            // one before it, so the list needs one entry per press plus the one added when the
            // round started.
            letterHistory.add(currentLetters.clone());
        }
        

    }

    /**
     * Rolls back one press: it trims typedAnswer, redraws the blanks and restores the tile
     * snapshot taken before that press.
     */
    private void undoLastLetter() {
        if(filledCount < 1){
            return;
        }
        // A trailing dot is removed as the same run a dot press added, three or two characters, so
        // one undo matches one press.
        if(typedAnswer.charAt(typedAnswer.length() - 1) == '.'){
            if(currentWord.getId().indexOf("...") > 0){
                typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 3);
            }else if(currentWord.getId().indexOf("..") > 0){
                typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 2);
            }else {
                typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 1);
            }
        }else {
            typedAnswer = typedAnswer.substring(0, typedAnswer.length() - 1);
        }
        String answer = typedAnswer;
        int length = StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", "."), "..", ".").length();
        filledCount--;
        for (int i = 0; i < length - filledCount; i++) {
            answer += "_ ";
        }
        wordView.setText(answer);
        // filledCount was at least 1, so the list holds the round's first snapshot plus one per
        // press, and a previous snapshot remains. The clone keeps later presses from changing the
        // stored copy.
        letterHistory.remove(letterHistory.size() - 1);
        currentLetters = letterHistory.get(letterHistory.size() - 1).clone();
        refreshLetterButtons();
    }

    /**
     * Returns the preset word if there is one; otherwise picks a random index from 0 to wordCount
     * - 1 and loads it from WordRepository.
     */
    private Word pickWord(){
        if(presetWord != null){
            return presetWord;
        }
        if(wordCount == 0){
            // Zones 1 and 2 have their own bounds, and any other value, including 3, takes the
            // largest. A missing or unparsable preference makes parseInt throw, so the setting
            // stays 1.
            int setting = 1;
            try{
                setting = Integer.parseInt(BookDataStore.getKeyValue(context, "PREF_WORDPRACTISE"));
            }catch(Exception e){}
            if(setting == 1){
                wordCount = 4023;
            }else if(setting == 2){
                wordCount = 6708;
            }else {
                wordCount = 9684;
            }
        }
        int random = (int)(wordCount * Math.random());

        BookDataStore.resetDailyStats(context);
        String todayWords = StringUtils.defaultIfEmpty(BookDataStore.getKeyValue(context, "PREF_TODAYWORDS"), "0");
        // skip words already practised today
        while(AppState.listContains(random + "", todayWords)){
            random = (int)(wordCount * Math.random());
        };
        return WordRepository.getWord(context, random);
    }

    /**
     * Builds the opening board from the word with dot runs collapsed. The word is padded with
     * random alphabet characters to 16 or cut to its first 16, then shuffled by drawing characters
     * at random from a shrinking list. Example: 'cat' gives c, a, t and 13 random characters in
     * random slots. Longer words get their remaining characters later from fillRandomLetters.
     */
    private String[] shuffleLetters() {
        String[] letters = new String[16];
        int position = 0;
        String wString = StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", "."), "..", ".");
        int length = wString.length();
        List<String> fill = new ArrayList<String>();
        
        if(length < 16){
            for(int i = length; i < 16; i ++){
                wString += alphabet[(int) (Math.random() * alphabet.length)];
            }
        }
        
        for(int i = 0; i < 16; i ++){
            fill.add("" + wString.charAt(i));
        }
        
        while(fill.size() > 0){
           int random = (int)(Math.random() * fill.size());
            letters[position] = fill.get(random);
            fill.remove(random);
            position++;
        }
        return letters;
    }

    // after every fourth letter, refill the emptied buttons
    private void fillRandomLetters() {
        // Runs only when filledCount is a multiple of 4. It was already incremented, so it is at
        // least 1 here.
        if(filledCount % 4 > 0){
            return;
        }

        String wString = StringUtils.replace(StringUtils.replace(currentWord.getId().toLowerCase(), "...", "."), "..", ".");
        int length = wString.length();
        // Words over 16 characters feed in two unseen characters per refill. Refill n takes
        // 0-based indexes 14 + 2n and 15 + 2n (just one if only one is left), pads with random
        // characters to four and shuffles them. Example: for length 20, refill 1 takes indexes 16
        // and 17, refill 2 takes 18 and 19, and refill 3 gets four random characters.
        if(length > 16){
            int position = filledCount / 4;
            String last = "";
            if(position * 2 + 16 < length){
                last = wString.substring(position * 2 + 14 , position * 2 + 16);
            }else if(position * 2 + 14 < length){
                last = wString.substring(position * 2 + 14);
            }
            List<String> fill = new ArrayList<String>();
            for(int i = last.length(); i < 4; i ++){
                last += alphabet[(int) (Math.random() * alphabet.length)];
            }
            for(int i = 0; i < 4; i ++){
                fill.add("" + last.charAt(i));
            }
            String[] lastLetters = new String[4];
            position = 0;
            while(fill.size() > 0){
               int random = (int)(Math.random() * fill.size());
                lastLetters[position] = fill.get(random);
                fill.remove(random);
                position++;
            }
            int index = 0;
            // Fills empty slots from left to right with the four shuffled characters and stops
            // after four.
            for(int i =0 ; i < 16; i++){
                if(currentLetters[i].equals("")){
                    // A character missing from alphabet is placed as alphabet[0].
                    int letterIndex = 0;
                    for(int j =0; j < alphabet.length;j ++){
                        if(alphabet[j].equals(lastLetters[index])){
                            letterIndex = j;
                            break;
                        }
                    }
                    currentLetters[i] = alphabet[letterIndex];
                    wordButtons[i].setBackgroundResource(letterDrawables[letterIndex]);
                    index++;
                }

                if(index > 3){
                    break;
                }
            }
            return;
        }
        // Shorter words already had all their characters on the board, so every empty slot just
        // gets a random character.
        for (int i = 0; i < 16; i++) {
            int random = (int) (Math.random() * alphabet.length);
            if (currentLetters[i].equals("")) {
                currentLetters[i] = alphabet[random];
                wordButtons[i].setBackgroundResource(letterDrawables[random]);
            }
        }
    }
    
    /**
     * Plays a single file through the shared AudioPlayer and switches the read icon. Values that
     * are too short or carry the ERRO_ prefix are skipped, and a path with no file only resets the
     * icon.
     */
    private void playAudio(String audioPath){
        if(audioPath == null || audioPath.length() < 5 || audioPath.startsWith("ERRO_")){
            return ;
        }
        try{
            if (StoragePaths.fileExists(audioPath)) {
                AudioPlayer.getInstance().setSingleSource(audioPath);
                AudioPlayer.getInstance().playNext();
                readButton.setImageResource(R.drawable.read2);
            } else {
                readButton.setImageResource(R.drawable.read1);
            }
        }catch(Exception e){}
    }

    /**
     * Holds the dialog weakly so queued delayed messages do not keep a closed dialog in memory;
     * once the dialog is collected, messages are dropped. Any exception during handling is
     * swallowed.
     */
    private static class MessageHandler extends Handler {
        /**
         * Round messages start at 100, clear of the small numbers used for the intro, ticks and
         * audio results; NEW is 100 and SUBMIT is 200.
         */
        public static final int MMTID_WORDPRACTISE_START = 100;

        public static final int MMTID_WORDPRACTISE_NEW = MMTID_WORDPRACTISE_START + 0;

        public static final int MMTID_WORDPRACTISE_SUBMIT = MMTID_WORDPRACTISE_START + 100;

        WeakReference<WordPractiseDialog> dialogRef = null;

        MessageHandler(WordPractiseDialog dialog) {
            dialogRef = new WeakReference<WordPractiseDialog>(dialog);
        }

        public void handleMessage(Message msg) {
            try{
                WordPractiseDialog dialog = dialogRef.get();
                if (dialog != null) {
                    switch (msg.what) {
                    // Intro chain 1 to 6: a first message, then the get-ready message after 2 s,
                    // then 3, 2, 1 one second apart, about six seconds before spelling opens.
                    // Letter presses stay blocked meanwhile because timeLeft still holds 100 or
                    // the previous round's end value.
                    case 1:
                        dialog.hintView.setText("你正在练习卡牌，加油！");
                        dialog.handler.sendEmptyMessageDelayed(2, 2000);
                        break;
                    case 2:
                        dialog.hintView.setText("练习马上开始，请做好准备。");
                        dialog.handler.sendEmptyMessageDelayed(3, 1000);
                        break;
                    case 3:
                        dialog.hintView.setText("3");
                        dialog.handler.sendEmptyMessageDelayed(4, 1000);
                        break;
                    case 4:
                        dialog.hintView.setText("2");
                        dialog.handler.sendEmptyMessageDelayed(5, 1000);
                        break;
                    case 5:
                        dialog.hintView.setText("1");
                        dialog.handler.sendEmptyMessageDelayed(6, 1000);
                        break;
                    case 6:
                        dialog.hintView.setText(R.string.msg_spellword);
                        // Gives 30 seconds plus 1.5 per character beyond 10, truncated, using the
                        // raw id length: a 13-character id gets 30 + (int)4.5 = 34.
                        dialog.timeLeft = 30;
                        if(dialog.currentWord.getId().length() > 10 ){
                            dialog.timeLeft += ((int)((dialog.currentWord.getId().length() - 10) * 1.5));
                        }
                        dialog.state = 1;
                        dialog.handler.sendEmptyMessageDelayed(7, 1000);
                        break;
                    case 7:
                        // Only 0 grades here. -100 from SUBMIT ends the chain with no call and
                        // leaves grading to message 10.
                        if(dialog.timeLeft < 1){
                            if(dialog.timeLeft >-1){
                                dialog.checkAnswer();
                            }
                        }else {
                          dialog.timeLeft -= 1;
                          dialog.timerView.setText(dialog.timeLeft + "");
                          dialog.handler.sendEmptyMessageDelayed(7, 1000);
                        }
                        break;
                    case 9:
                        dialog.dismiss();
                        break;
                    // Sent after SUBMIT; it grades only while timeLeft is below 1.
                    case 10:
                        if(dialog.timeLeft < 1){
                            dialog.checkAnswer();
                        }
                        break;
                    // Error toasts for the audio lookup, by sender: 11 for ERRO_PARAM, 12 for no
                    // network, ERRO_NETWORK or a null path, 13 for ERRO_FILE_NONE, 14 for
                    // ERRO_EXCEPTION, 15 for no card or MP3 address.
                    case 11:
                        Toast.makeText(dialog.context,"错误：未能联网获取到单词卡牌信息。", Toast.LENGTH_SHORT).show();
                        break;
                    case 12:
                        Toast.makeText(dialog.context,"错误：网络未连接，请连接后重试。", Toast.LENGTH_SHORT).show();
                        break;
                    case 13:
                        Toast.makeText(dialog.context,"错误：网络文件不存在。", Toast.LENGTH_SHORT).show();
                        break;
                    case 14:
                        Toast.makeText(dialog.context,"错误：处理出现异常，请重试。", Toast.LENGTH_SHORT).show();
                        break;
                    case 15:
                        Toast.makeText(dialog.context,"错误：MP3文件不存在。", Toast.LENGTH_SHORT).show();
                        break;
                    case 16:
                        // Plays whatever path the audio thread stored in audioPath.
                        dialog.hintView.setText("正在播放MP3文件。。。");
                        if(dialog.audioPath != null){
                            dialog.playAudio(dialog.audioPath);
                        }
                        break;
                    case MMTID_WORDPRACTISE_NEW:
                        // State is set to 2 first so submit presses are ignored until message 6
                        // opens the round.
                        dialog.state = 2;
                        dialog.currentWord = dialog.pickWord();
                        dialog.pronounceView.setText("[" + dialog.currentWord.getU1() + "]");
                        dialog.meaningView.setText(dialog.currentWord.getU2());
                        dialog.resetAnswerBlanks();
                        dialog.currentLetters = dialog.shuffleLetters();
                        // This first snapshot is the one undo restores after undoing the round's
                        // first press.
                        dialog.letterHistory.add(dialog.currentLetters.clone());
                        dialog.refreshLetterButtons();
                        dialog.submitButton.setText(R.string.str_wordsubmit);
                        dialog.handler.sendEmptyMessageDelayed(1, 0);
                        break;
                    case MMTID_WORDPRACTISE_SUBMIT:
                        // Setting -100 blocks further presses and stops the tick chain; message 10
                        // then grades the answer with no delay.
                        dialog.timeLeft = -100;
                        dialog.submitButton.setText(R.string.str_wordpractise);
                        dialog.handler.sendEmptyMessageDelayed(10, 0);
                        break;
                    default:
                        break;
                    }
                }
            }catch(Exception e){}
        }
    }
}
