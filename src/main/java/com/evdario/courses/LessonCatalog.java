/*
 * Supplies fixed, hard-coded course listings as two-dimensional string arrays: one method for
 * pronunciation courses and four for lesson series at successive levels. Each method builds and
 * returns a new array on every call, and the class has no fields, so no state is kept between
 * calls and the methods can be called in any order. Each row is a three-element array holding a
 * numeric-string ID, a display title and an empty string. Across the four level methods the IDs
 * keep falling from one list into the next, while the pronunciation IDs follow no order.
 */
package com.evdario.courses;

/**
 * Holds no fields, so one instance can serve any number of callers; every getter returns newly
 * allocated arrays that nothing here keeps a reference to.
 */
public class LessonCatalog {
    /**
     * Returns 7 rows of {ID, title, ""} in the order they are assigned below; the titles are
     * Chinese-language course names. Unlike the level lists that follow, these IDs are not in
     * descending order (10743, 10746, 10684, ...), so a caller that needs them sorted must sort
     * them itself.
     */
    public String[][] getPronunciationCourses() {
        // The outer length 7 must equal the number of row assignments below: new String[7][3]
        // pre-fills each row with three nulls, so a row left unassigned would hand callers nulls
        // instead of strings, and an assignment to index 7 would throw
        // ArrayIndexOutOfBoundsException.
        String[][] courses = new String[7][3];
        // Each assignment replaces the pre-allocated, null-filled inner array with a new literal
        // array, so the width 3 in the allocation above is not enforced; a literal with two or
        // four elements would be stored as it is.
        courses[0] = new String[]{"10743", "英语字母表", ""};
        courses[1] = new String[]{"10746", "英语音标详解", ""};
        courses[2] = new String[]{"10684", "英语单词拼读规则", ""};
        courses[3] = new String[]{"10699", "海论音标", ""};
        courses[4] = new String[]{"10691", "新东方语音语调", ""};
        courses[5] = new String[]{"10698", "BBC英语发音教程", ""};
        // Index 6 is the final row for a length of 7. None of these seven IDs occurs in any of the
        // four level lists, so across all five methods each ID appears once.
        courses[6] = new String[]{"10700", "海论5分钟英语快餐", ""};
        // Every index from 0 to 6 has been assigned, so no row in the returned array is null.
        return courses;
    }

    /**
     * Returns 72 rows covering only the odd lesson numbers 1 to 143, so row i holds Lesson 2i+1:
     * for i = 35 that is 71, matching Lesson 71 at lessons[35], and i = 71 gives 143. IDs fall as
     * the row index rises, from 10690 down to 10600, with gaps (10639 is skipped between rows 46
     * and 47).
     */
    public String[][] getBeginnerLessons() {
        // 72 is (143 - 1) / 2 + 1, the count of odd numbers from 1 to 143; adding or removing a
        // lesson requires changing this length to match, or the last rows stay null-filled or the
        // extra assignment throws.
        String[][] lessons = new String[72][3];
        // The ID is stored as a String, not a number; every ID in this class has five digits, so
        // comparing them in string order gives the same result as numeric order only while that
        // length holds.
        lessons[0] = new String[]{"10690", "Lesson 1 Excuse me!", ""};
        lessons[1] = new String[]{"10688", "Lesson 3 Sorry sir.", ""};
        lessons[2] = new String[]{"10687", "Lesson 5 Nice to meet you", ""};
        lessons[3] = new String[]{"10685", "Lesson 7 Are you a teacher?", ""};
        lessons[4] = new String[]{"10683", "Lesson 9 How are you today?", ""};
        lessons[5] = new String[]{"10682", "Lesson 11 Is this your shirt?", ""};
        lessons[6] = new String[]{"10681", "Lesson 13 A new dress", ""};
        lessons[7] = new String[]{"10679", "Lesson 15 Your passport, please", ""};
        lessons[8] = new String[]{"10678", "Lesson 17 How do you do", ""};
        lessons[9] = new String[]{"10677", "Lesson 19 Tired and thirsty", ""};
        lessons[10] = new String[]{"10676", "Lesson 21 Which book?", ""};
        lessons[11] = new String[]{"10675", "Lesson 23 Which glasses?", ""};
        // Titles here use the typographic apostrophe (’), while some others use the ASCII one ('),
        // as in row 22; code that compares or searches titles has to treat these as different
        // characters.
        lessons[12] = new String[]{"10674", "Lesson 25 Mrs. Smith’s kitchen", ""};
        lessons[13] = new String[]{"10673", "Lesson 27 Mrs. Smith’s living room", ""};
        lessons[14] = new String[]{"10672", "Lesson 29 Come in, Amy.", ""};
        lessons[15] = new String[]{"10671", "Lesson 31 Where’s Sally?", ""};
        lessons[16] = new String[]{"10670", "Lesson 33 A fine day", ""};
        lessons[17] = new String[]{"10669", "Lesson 35 Our village", ""};
        lessons[18] = new String[]{"10668", "Lesson 37 Making a bookcase", ""};
        lessons[19] = new String[]{"10667", "Lesson 39 Don’t drop it!", ""};
        lessons[20] = new String[]{"10666", "Lesson 41 Penny’s bag", ""};
        lessons[21] = new String[]{"10665", "Lesson 43 Hurry up!", ""};
        lessons[22] = new String[]{"10664", "Lesson 45 The boss's letter", ""};
        lessons[23] = new String[]{"10663", "Lesson 47 A cup of coffee", ""};
        lessons[24] = new String[]{"10662", "Lesson 49 At the butcher’s", ""};
        lessons[25] = new String[]{"10661", "Lesson 51 A pleasant climate", ""};
        lessons[26] = new String[]{"10660", "Lesson 53 An interesting climate", ""};
        lessons[27] = new String[]{"10659", "Lesson 55 The Sawyer family", ""};
        lessons[28] = new String[]{"10658", "Lesson 57 An unusual day", ""};
        lessons[29] = new String[]{"10657", "Lesson 59 Is that all?", ""};
        lessons[30] = new String[]{"10656", "Lesson 61 A bad cold", ""};
        lessons[31] = new String[]{"10655", "Lesson 63 Thank you, doctor.", ""};
        lessons[32] = new String[]{"10654", "Lesson 65 Not a baby", ""};
        lessons[33] = new String[]{"10653", "Lesson 67 The weekend", ""};
        lessons[34] = new String[]{"10652", "Lesson 69 The car race", ""};
        lessons[35] = new String[]{"10651", "Lesson 71 He’s awful", ""};
        lessons[36] = new String[]{"10650", "Lesson 73 The way to King Street", ""};
        lessons[37] = new String[]{"10649", "Lesson 75 Uncomfortable shoes", ""};
        lessons[38] = new String[]{"10648", "Lesson 77 Terrible toothache", ""};
        lessons[39] = new String[]{"10647", "Lesson 79 Carol’s shopping-list", ""};
        lessons[40] = new String[]{"10646", "Lesson 81 Roast beef and potato.", ""};
        lessons[41] = new String[]{"10645", "Lesson 83 Going on a holiday", ""};
        lessons[42] = new String[]{"10644", "Lesson 85 Paris in the Spring", ""};
        lessons[43] = new String[]{"10643", "Lesson 87 A car crash", ""};
        lessons[44] = new String[]{"10642", "Lesson 89 For sale", ""};
        lessons[45] = new String[]{"10641", "Lesson 91 Poor Ian!", ""};
        lessons[46] = new String[]{"10640", "Lesson 93 Our new neighbour", ""};
        lessons[47] = new String[]{"10638", "Lesson 95 Tickets, please.", ""};
        lessons[48] = new String[]{"10637", "Lesson 97 A small blue case", ""};
        lessons[49] = new String[]{"10635", "Lesson 99 Ow!", ""};
        lessons[50] = new String[]{"10633", "Lesson 101 A card from Jimmy", ""};
        lessons[51] = new String[]{"10632", "Lesson 103 The French test", ""};
        lessons[52] = new String[]{"10631", "Lesson 105 Full of mistakes", ""};
        lessons[53] = new String[]{"10629", "Lesson 107 It’s too small", ""};
        lessons[54] = new String[]{"10628", "Lesson 109 A good idea", ""};
        lessons[55] = new String[]{"10624", "Lesson 111 The most expensive model", ""};
        lessons[56] = new String[]{"10622", "Lesson 113 Small change", ""};
        lessons[57] = new String[]{"10620", "Lesson 115 Knock, knock!", ""};
        lessons[58] = new String[]{"10618", "Lesson 117 Tommy’s breakfast", ""};
        lessons[59] = new String[]{"10616", "Lesson 119 A true story", ""};
        lessons[60] = new String[]{"10614", "Lesson 121 The man in the hat", ""};
        lessons[61] = new String[]{"10612", "Lesson 123 A trip to Australia", ""};
        lessons[62] = new String[]{"10611", "Lesson 125 Tea for two", ""};
        lessons[63] = new String[]{"10610", "Lesson 127 A famous actress", ""};
        lessons[64] = new String[]{"10608", "Lesson 129 70 miles an hour", ""};
        lessons[65] = new String[]{"10607", "Lesson 131 Don’t be so sure", ""};
        lessons[66] = new String[]{"10606", "Lesson 133 Sensational news", ""};
        lessons[67] = new String[]{"10605", "Lesson 135 The latest report", ""};
        lessons[68] = new String[]{"10603", "Lesson 137 A pleasant dream", ""};
        lessons[69] = new String[]{"10602", "Lesson 139 Is that you, John?", ""};
        lessons[70] = new String[]{"10601", "Lesson 141 Sally’s first train ride", ""};
        // Final row, index 71 = 72 - 1, Lesson 143; its ID 10600 is the lowest in this list and
        // sits just above the first elementary ID, 10598.
        lessons[71] = new String[]{"10600", "Lesson 143 A walk through the woods", ""};
        return lessons;
    }

    /**
     * Returns 96 rows numbered consecutively, so row i holds Lesson i+1 (lessons[0] is Lesson 1,
     * lessons[95] is Lesson 96). IDs descend from 10598 to 10451 as the index rises, continuing
     * below the last beginner ID.
     */
    public String[][] getElementaryLessons() {
        // Length 96 matches the last lesson number because numbering starts at 1 and has no gaps;
        // the same null-row and out-of-bounds rules apply as in the methods above.
        String[][] lessons = new String[96][3];
        // Row 0 holds the highest elementary ID, 10598; 10599 appears in no list here, so IDs are
        // not contiguous from one list to the next either.
        lessons[0] = new String[]{"10598", "Lesson 1 A private conversation", ""};
        lessons[1] = new String[]{"10597", "Lesson 2 Breakfast or lunch?", ""};
        lessons[2] = new String[]{"10596", "Lesson 3 Please send me a card", ""};
        lessons[3] = new String[]{"10595", "Lesson 4 An exciting trip", ""};
        lessons[4] = new String[]{"10594", "Lesson 5 No wrong numbers", ""};
        lessons[5] = new String[]{"10593", "Lesson 6 Percy Buttons", ""};
        lessons[6] = new String[]{"10592", "Lesson 7 Too late", ""};
        lessons[7] = new String[]{"10589", "Lesson 8 The best and the worst", ""};
        lessons[8] = new String[]{"10588", "Lesson 9 A cold welcome", ""};
        lessons[9] = new String[]{"10587", "Lesson 10 Not For Jazz", ""};
        lessons[10] = new String[]{"10585", "Lesson 11 One good turn deserves another", ""};
        lessons[11] = new String[]{"10584", "Lesson 12 Goodbye and good luck", ""};
        lessons[12] = new String[]{"10583", "Lesson 13 The Greenwood Boys", ""};
        lessons[13] = new String[]{"10581", "Lesson 14 Do you speak English?", ""};
        lessons[14] = new String[]{"10580", "Lesson 15 Good news", ""};
        lessons[15] = new String[]{"10579", "Lesson 16 A polite request", ""};
        lessons[16] = new String[]{"10577", "Lesson 17 Always young", ""};
        lessons[17] = new String[]{"10576", "Lesson 18 He often does this!", ""};
        lessons[18] = new String[]{"10575", "Lesson 19 Sold out", ""};
        lessons[19] = new String[]{"10573", "Lesson 20 One man in a boat", ""};
        lessons[20] = new String[]{"10568", "Lesson 21 Mad or not?", ""};
        lessons[21] = new String[]{"10567", "Lesson 22 A glass envelope", ""};
        lessons[22] = new String[]{"10566", "Lesson 23 A new house", ""};
        lessons[23] = new String[]{"10565", "Lesson 24 If could be worse", ""};
        lessons[24] = new String[]{"10564", "Lesson 25 Do the English speak English?", ""};
        lessons[25] = new String[]{"10562", "Lesson 26 The best art critics", ""};
        lessons[26] = new String[]{"10561", "Lesson 27 A wet night", ""};
        lessons[27] = new String[]{"10560", "Lesson 28 No parking", ""};
        lessons[28] = new String[]{"10559", "Lesson 29 Taxi!", ""};
        lessons[29] = new String[]{"10558", "Lesson 30 Football or polo?", ""};
        lessons[30] = new String[]{"10557", "Lesson 31 Success story", ""};
        lessons[31] = new String[]{"10556", "Lesson 32 Shopping made easy", ""};
        lessons[32] = new String[]{"10555", "Lesson 33 Out of the darkness", ""};
        lessons[33] = new String[]{"10554", "Lesson 34 Quick work", ""};
        lessons[34] = new String[]{"10552", "Lesson 35 Stop thief!", ""};
        lessons[35] = new String[]{"10550", "Lesson 36 Across the Channel", ""};
        lessons[36] = new String[]{"10548", "Lesson 37 The Olympic Games", ""};
        lessons[37] = new String[]{"10546", "Lesson 38 Everything except the weather", ""};
        lessons[38] = new String[]{"10544", "Lesson 39 Am I all right?", ""};
        lessons[39] = new String[]{"10542", "Lesson 40 Food and talk", ""};
        lessons[40] = new String[]{"10540", "Lesson 41 Do you call that a hat?", ""};
        lessons[41] = new String[]{"10538", "Lesson 42 Not very musical", ""};
        lessons[42] = new String[]{"10536", "Lesson 43 Over the South Pole", ""};
        lessons[43] = new String[]{"10535", "Lesson 44 Through the forest", ""};
        lessons[44] = new String[]{"10533", "Lesson 45 A clear conscience", ""};
        lessons[45] = new String[]{"10531", "Lesson 46 Expensive and uncomfortable", ""};
        lessons[46] = new String[]{"10530", "Lesson 47 A thirsty ghost", ""};
        lessons[47] = new String[]{"10529", "Lesson 48 Did you want to tell me something?", ""};
        lessons[48] = new String[]{"10526", "Lesson 49 The end of a dream", ""};
        lessons[49] = new String[]{"10525", "Lesson 50 Taken for a ride", ""};
        lessons[50] = new String[]{"10523", "Lesson 51 Reward for virtue", ""};
        lessons[51] = new String[]{"10522", "Lesson 52 A pretty carpet", ""};
        lessons[52] = new String[]{"10520", "Lesson 53 Hot snake", ""};
        lessons[53] = new String[]{"10519", "Lesson 54 Sticky fingers", ""};
        lessons[54] = new String[]{"10517", "Lesson 55 Not a gold mine", ""};
        lessons[55] = new String[]{"10515", "Lesson 56 Faster than sound!", ""};
        lessons[56] = new String[]{"10514", "Lesson 57 Can I help you, madam?", ""};
        lessons[57] = new String[]{"10512", "Lesson 58 Blessing in disguise?", ""};
        lessons[58] = new String[]{"10511", "Lesson 59 In or out", ""};
        lessons[59] = new String[]{"10510", "Lesson 60 The future", ""};
        lessons[60] = new String[]{"10508", "Lesson 61 Trouble with the Hubble", ""};
        lessons[61] = new String[]{"10507", "Lesson 62 After the fire", ""};
        lessons[62] = new String[]{"10505", "Lesson 63 She was not amused", ""};
        lessons[63] = new String[]{"10504", "Lesson 64 The Channel Tunnel", ""};
        lessons[64] = new String[]{"10502", "Lesson 65 Jumbo versus the police", ""};
        lessons[65] = new String[]{"10500", "Lesson 66 Sweet as honey!", ""};
        lessons[66] = new String[]{"10499", "Lesson 67 Volcanoes", ""};
        lessons[67] = new String[]{"10498", "Lesson 68 Persistent", ""};
        lessons[68] = new String[]{"10497", "Lesson 69 But not murder!", ""};
        lessons[69] = new String[]{"10495", "Lesson 70 Red for danger", ""};
        lessons[70] = new String[]{"10494", "Lesson 71 A famous clock", ""};
        lessons[71] = new String[]{"10492", "Lesson 72 A car called bluebird", ""};
        lessons[72] = new String[]{"10490", "Lesson 73 The record-holder", ""};
        lessons[73] = new String[]{"10488", "Lesson 74 Out of the limelight", ""};
        lessons[74] = new String[]{"10486", "Lesson 75 SOS", ""};
        // Title text is stored exactly as written, including ASCII apostrophes such as this one;
        // nothing here trims, escapes or normalises titles before returning them.
        lessons[75] = new String[]{"10485", "Lesson 76 April Fools' Day", ""};
        lessons[76] = new String[]{"10483", "Lesson 77 A successful operation", ""};
        lessons[77] = new String[]{"10481", "Lesson 78 The last one?", ""};
        lessons[78] = new String[]{"10479", "Lesson 79 By air", ""};
        lessons[79] = new String[]{"10478", "Lesson 80 The Crystal Palace", ""};
        lessons[80] = new String[]{"10475", "Lesson 81 Escape", ""};
        lessons[81] = new String[]{"10473", "Lesson 82 Monster or fish?", ""};
        lessons[82] = new String[]{"10471", "Lesson 83 After the elections", ""};
        lessons[83] = new String[]{"10470", "Lesson 84 On strike", ""};
        lessons[84] = new String[]{"10468", "Lesson 85 Never too old to learn", ""};
        lessons[85] = new String[]{"10467", "Lesson 86 Out of control", ""};
        lessons[86] = new String[]{"10466", "Lesson 87 A perfect alibi", ""};
        lessons[87] = new String[]{"10464", "Lesson 88 Trapped in a mine", ""};
        lessons[88] = new String[]{"10462", "Lesson 89 A slip of the tongue", ""};
        lessons[89] = new String[]{"10461", "Lesson 90 What's for supper?", ""};
        lessons[90] = new String[]{"10459", "Lesson 91 Three men in a basket", ""};
        lessons[91] = new String[]{"10457", "Lesson 92 Asking for trouble", ""};
        lessons[92] = new String[]{"10455", "Lesson 93 A noble gift", ""};
        lessons[93] = new String[]{"10454", "Lesson 94 Future champions", ""};
        lessons[94] = new String[]{"10452", "Lesson 95 A fantasy", ""};
        // Index 95 is the final slot of the 96-row array, so no row stays null.
        lessons[95] = new String[]{"10451", "Lesson 96 The dead return", ""};
        return lessons;
    }

    /**
     * Returns 60 rows with row i holding Lesson i+1; IDs descend from 10450 to 10350 as the index
     * rises.
     */
    public String[][] getIntermediateLessons() {
        // Sized to the 60 assignments below; a mismatch either leaves trailing null-filled rows or
        // throws on the extra assignment.
        String[][] lessons = new String[60][3];
        // Row 0 starts this list with 10450, one below the last elementary row's 10451, so the
        // boundary between these two lists has no gap.
        lessons[0] = new String[]{"10450", "Lesson 1 A Puma at large", ""};
        lessons[1] = new String[]{"10448", "Lesson 2 Thirteen equals one", ""};
        lessons[2] = new String[]{"10447", "Lesson 3 An unknown goddess", ""};
        lessons[3] = new String[]{"10445", "Lesson 4 The double life of Alfred Bloggs", ""};
        lessons[4] = new String[]{"10444", "Lesson 5 The facts", ""};
        lessons[5] = new String[]{"10443", "Lesson 6 Smash-and-grab", ""};
        lessons[6] = new String[]{"10441", "Lesson 7 Mutilated ladies", ""};
        lessons[7] = new String[]{"10439", "Lesson 8 A famous monastery", ""};
        lessons[8] = new String[]{"10438", "Lesson 9 Flying cats", ""};
        lessons[9] = new String[]{"10436", "Lesson 10 The loss of the Titanic", ""};
        lessons[10] = new String[]{"10434", "Lesson 11 Not guilty", ""};
        lessons[11] = new String[]{"10432", "Lesson 12 Life on a desert island", ""};
        // The backslash escapes put two literal double-quote characters into the returned title,
        // around It's only me, so any caller writing titles into a quoted format has to escape
        // them again.
        lessons[12] = new String[]{"10430", "Lesson 13 \"It's only me\"", ""};
        lessons[13] = new String[]{"10428", "Lesson 14 A noble gangster", ""};
        lessons[14] = new String[]{"10425", "Lesson 15 Fifty pence worth of trouble", ""};
        lessons[15] = new String[]{"10424", "Lesson 16 Mary had a little lamb", ""};
        lessons[16] = new String[]{"10422", "Lesson 17 The longest suspension bridge in the world", ""};
        lessons[17] = new String[]{"10420", "Lesson 18 Electric currents in modern art", ""};
        lessons[18] = new String[]{"10418", "Lesson 19 A very dear cat", ""};
        lessons[19] = new String[]{"10416", "Lesson 20 Pioneer pilots", ""};
        lessons[20] = new String[]{"10415", "Lesson 21 Daniel Mendoza", ""};
        lessons[21] = new String[]{"10412", "Lesson 22 By heart", ""};
        lessons[22] = new String[]{"10410", "Lesson 23 One man's meat is another man's poison", ""};
        lessons[23] = new String[]{"10408", "Lesson 24 A skeleton in the cupboard", ""};
        lessons[24] = new String[]{"10407", "Lesson 25 The Cutty Sark", ""};
        lessons[25] = new String[]{"10406", "Lesson 26 Wanted: a large biscuit tin", ""};
        lessons[26] = new String[]{"10404", "Lesson 27 Nothing to sell and nothing to buy", ""};
        lessons[27] = new String[]{"10403", "Lesson 28 Five pound too dear", ""};
        lessons[28] = new String[]{"10401", "Lesson 29 Funny or not?", ""};
        lessons[29] = new String[]{"10399", "Lesson 30 The death of a ghost", ""};
        lessons[30] = new String[]{"10398", "Lesson 31 A lovable eccentric", ""};
        lessons[31] = new String[]{"10397", "Lesson 32 A lost ship", ""};
        lessons[32] = new String[]{"10396", "Lesson 33 A day to remember", ""};
        lessons[33] = new String[]{"10395", "Lesson 34 A happy discovery", ""};
        lessons[34] = new String[]{"10394", "Lesson 35 Justice was done", ""};
        lessons[35] = new String[]{"10393", "Lesson 36 A chance in a million", ""};
        lessons[36] = new String[]{"10392", "Lesson 37 The Westhaven Express", ""};
        lessons[37] = new String[]{"10391", "Lesson 38 The first calender", ""};
        lessons[38] = new String[]{"10390", "Lesson 39 Nothing to worry about", ""};
        lessons[39] = new String[]{"10389", "Lesson 40 Who's who", ""};
        lessons[40] = new String[]{"10383", "Lesson 41 Illusions of Pastoral peace", ""};
        lessons[41] = new String[]{"10382", "Lesson 42 Modern cavemen", ""};
        lessons[42] = new String[]{"10380", "Lesson 43 Fully insured", ""};
        lessons[43] = new String[]{"10379", "Lesson 44 Speed and comfort", ""};
        lessons[44] = new String[]{"10378", "Lesson 45 The power of the press", ""};
        lessons[45] = new String[]{"10376", "Lesson 46 Do it yourself", ""};
        lessons[46] = new String[]{"10374", "Lesson 47 Too high a price?", ""};
        lessons[47] = new String[]{"10373", "Lesson 48 The silent village", ""};
        lessons[48] = new String[]{"10371", "Lesson 49 The ideal servant", ""};
        lessons[49] = new String[]{"10370", "Lesson 50 New Year resolutions", ""};
        lessons[50] = new String[]{"10369", "Lesson 51 Predicting the future", ""};
        lessons[51] = new String[]{"10367", "Lesson 52 Mud is mud", ""};
        lessons[52] = new String[]{"10366", "Lesson 53 In the public interest", ""};
        lessons[53] = new String[]{"10363", "Lesson 54 Instinct or cleverness", ""};
        lessons[54] = new String[]{"10362", "Lesson 55 From the earth: Greetings", ""};
        lessons[55] = new String[]{"10359", "Lesson 56 Our neighbour, the river", ""};
        lessons[56] = new String[]{"10357", "Lesson 57 Back in the old country", ""};
        lessons[57] = new String[]{"10355", "Lesson 58 A spot of bother", ""};
        lessons[58] = new String[]{"10352", "Lesson 59 Collecting", ""};
        // Last row, Lesson 60 at index 59, the final slot of the 60-row array.
        lessons[59] = new String[]{"10350", "Lesson 60 Too early and too late", ""};
        return lessons;
    }

    /**
     * Returns 48 rows with row i holding Lesson i+1, e.g. lessons[20] is Lesson 21. IDs descend
     * from 10347 to 10273, all below the intermediate list's lowest ID, 10350, so across the four
     * level methods the IDs never rise from one row or list to the next.
     */
    public String[][] getAdvancedLessons() {
        // 48 rows, equal to the highest lesson number in the list below, since numbering starts at
        // 1 with no gaps.
        String[][] lessons = new String[48][3];
        // First advanced row; 10349 and 10348 appear in no list here, so this list begins three
        // below the intermediate list's last ID.
        lessons[0] = new String[]{"10347", "Lesson 1 Finding Fossil man", ""};
        lessons[1] = new String[]{"10345", "Lesson 2 Spare that spider", ""};
        lessons[2] = new String[]{"10343", "Lesson 3 Matterhorn man", ""};
        lessons[3] = new String[]{"10342", "Lesson 4 Seeing hands", ""};
        lessons[4] = new String[]{"10340", "Lesson 5 Youth", ""};
        lessons[5] = new String[]{"10338", "Lesson 6 The sporting spirit", ""};
        lessons[6] = new String[]{"10336", "Lesson 7 Bats", ""};
        lessons[7] = new String[]{"10334", "Lesson 8 Trading standards", ""};
        lessons[8] = new String[]{"10333", "Lesson 9 Royal espionage", ""};
        lessons[9] = new String[]{"10331", "Lesson 10 Silicon valley", ""};
        lessons[10] = new String[]{"10330", "Lesson 11 How to grow old", ""};
        lessons[11] = new String[]{"10329", "Lesson 12 Banks and their customers", ""};
        lessons[12] = new String[]{"10327", "Lesson 13 The search for oil", ""};
        lessons[13] = new String[]{"10326", "Lesson 14 The Butterfly Effect", ""};
        lessons[14] = new String[]{"10324", "Lesson 15 Secrecy in industry", ""};
        lessons[15] = new String[]{"10321", "Lesson 16 The modern city", ""};
        lessons[16] = new String[]{"10319", "Lesson 17 A man-made disease", ""};
        lessons[17] = new String[]{"10317", "Lesson 18 Porpoises", ""};
        lessons[18] = new String[]{"10315", "Lesson 19 The stuff of dreams", ""};
        lessons[19] = new String[]{"10314", "Lesson 20 Snake poison", ""};
        lessons[20] = new String[]{"10313", "Lesson 21 William S. Hart and the early 'Western' film", ""};
        lessons[21] = new String[]{"10311", "Lesson 22 Knowledge and progress", ""};
        lessons[22] = new String[]{"10309", "Lesson 23 Bird flight", ""};
        lessons[23] = new String[]{"10307", "Lesson 24 Beauty", ""};
        lessons[24] = new String[]{"10306", "Lesson 25 Non-auditory effects of noise", ""};
        lessons[25] = new String[]{"10305", "Lesson 26 The past life of the earth", ""};
        // The curly single quotes are part of this title string, so it does not equal the same
        // words written with ASCII quotes.
        lessons[26] = new String[]{"10304", "Lesson 27 The ‘Vasa’", ""};
        lessons[27] = new String[]{"10302", "Lesson 28 Patients and doctors", ""};
        lessons[28] = new String[]{"10301", "Lesson 29 The hovercraft", ""};
        lessons[29] = new String[]{"10299", "Lesson 30 Exploring the sea-floor", ""};
        lessons[30] = new String[]{"10298", "Lesson 31 The sculptor speaks", ""};
        lessons[31] = new String[]{"10297", "Lesson 32 Galileo reborn", ""};
        lessons[32] = new String[]{"10296", "Lesson 33 Education", ""};
        lessons[33] = new String[]{"10292", "Lesson 34 Adolescence", ""};
        lessons[34] = new String[]{"10290", "Lesson 35 Space odyssey", ""};
        lessons[35] = new String[]{"10289", "Lesson 36 The cost of government", ""};
        lessons[36] = new String[]{"10288", "Lesson 37 The process of ageing", ""};
        lessons[37] = new String[]{"10286", "Lesson 38 Water and the traveler", ""};
        lessons[38] = new String[]{"10283", "Lesson 39 What every writer wants", ""};
        lessons[39] = new String[]{"10281", "Lesson 40 Waves", ""};
        lessons[40] = new String[]{"10280", "Lesson 41 Training elephants", ""};
        lessons[41] = new String[]{"10279", "Lesson 42 Recording an earthquake", ""};
        lessons[42] = new String[]{"10278", "Lesson 43 Are there strangers in space?", ""};
        lessons[43] = new String[]{"10277", "Lesson 44 Patterns of culture", ""};
        lessons[44] = new String[]{"10276", "Lesson 45 Of men and galaxies", ""};
        lessons[45] = new String[]{"10275", "Lesson 46 Hobbies", ""};
        lessons[46] = new String[]{"10274", "Lesson 47 The great escape", ""};
        // Index 47 is the final slot for a length of 48; its ID, 10273, is the smallest in all
        // five lists.
        lessons[47] = new String[]{"10273", "Lesson 48 Planning a share portfolio", ""};
        // As in every getter here, the array was built during this call, so a caller that changes
        // rows or titles in the result affects only its own copy and not later calls.
        return lessons;
    }
}
