package com.raltetra.fyngeez.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardLayout;
import com.raltetra.fyngeez.ui.KeyboardRow;
import com.raltetra.fyngeez.utils.GeezUiUtils;

public class GeezLayoutKeyboard extends KeyboardLayout {

    private boolean composing;
    KeyboardRow familyRow;
    private KeyboardRow.RowType previousRowType;
    Integer[] geezBaseCodes = {4608, 4616, 4624, 4632, 4640,
            4648, 4656, 4664, 4672, 4688,
            4704, 4712, 4720, 4728, 4736,
            4752, 4760, 4768, 4776, 4792,
            4808, 4816, 4824, 4832, 4840,
            4848, 4864, 4872, 4896, 4904,
            4912, 4920, 4928, 4936, 4944, 4961};

    public GeezLayoutKeyboard() {
    }

    public GeezLayoutKeyboard(String locale, boolean mini) {
        super(locale, mini);
    }

    public static int indexOf(int[] arr, int ch) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == ch) {
                return i;
            }
        }
        return -1;
    }


    @Override
    protected boolean showLayoutChoices() {
        this.getRows().clear();
        buildLayoutChoices();
        notifyListener();
        return true;
    }

    @Override
    public boolean isComposing() {
        return composing;
    }

   public  void buildLayoutChoices() {
        this.setUnlocked(true);
        setKeyboardMode(429451);
        int selectedlayout=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance()).getString("geez_layout", "0"));
        KeyboardRow r1= buildRow("01",null,false,KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow r2= buildRow("01",null,false,KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow r3= buildRow("01",null,false,KeyboardRow.RowType.ROW_TYPE_NORMAL);
        KeyboardRow r5= new KeyboardRow();
        KeyboardRow r6= buildRow(" ",null,false,KeyboardRow.RowType.ROW_TYPE_MINI);
        r6.keys[0].keyCode =-46;
        r6.keys[0].outputText ="Cancel";
        r6.keys[0].hasPopup =true;
        r6.keys[0].repeatable =true;
        r6.keys[0].iconResId =R.drawable.ic_action_back;

            configureKey(r1.keys[0], "\u1200\u1208\u1210\u1218\uff08\u1200\u130d\u12dd\uff09",0,"\u2328SIMPLE",0);
            r1.keys[0].visible =selectedlayout!=0;
        configureKey(r2.keys[0], "\u1205\u120d\u1215\u121d\uff08\u1233\u12f5\u1235\uff09",0, "\u2328SIMPLE",1);
        r2.keys[0].visible =1!=selectedlayout;

        configureKey(r1.keys[1], "\u1240\u12c8\u1228\u1270\uff08\u1200\u130d\u12dd\uff09",0,"\u2328QWERTY",2);
        r1.keys[1].visible =2!=selectedlayout;
        configureKey(r2.keys[1], "\u1245\u12cd\u122d\u1275\uff08\u1233\u12f5\u1235\uff09",0,"\u2328QWERTY",3);
        r2.keys[1].visible =3!=selectedlayout;

        configureKey(r3.keys[0], "\u1260\u12a5\u1295\u130d\u120a\u12d8\u129b\uff08\u1200\u130d\u12dd\uff09",0,"\u2328USING ENGLISH",4);
        r3.keys[0].visible =4!=selectedlayout;
        configureKey(r3.keys[1], "\u1260\u12a5\u1295\u130d\u120a\u12d8\u129b\uff08\u1233\u12f5\u1235\uff09",0,"\u2328USING ENGLISH",5);
        r3.keys[1].visible =5!=selectedlayout;
        this.addRow(r1);
        this.addRow(r2);
        this.addRow(r3);
        this.addRow(r5);
        this.addRow(r6);
    }

    public void buildAmharicRows() {
        setKeyboardMode(602);
        this.setUnlocked(false);
        familyRow = buildRow("01234567፣", null, true, KeyboardRow.RowType.ROW_TYPE_FAMILY);
        familyRow.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        familyRow.keys[familyRow.keys.length - 1].hidden = true;
        familyRow.keys[familyRow.keys.length - 1].repeatable = false;
        familyRow.keys[familyRow.keys.length - 1].setOutputWithPopup("\u1364?", false);
        KeyboardRow row2 = createRow("\u1200\u1208\u1210\u1218\u1220\u1228\u1230\u1238\u1240\u1260\u1268", null);
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row2.keys[8].setOutputText("\u1248\u124a\u124b\u124c\u124d\u1250\u1251\u1252\u1253\u1254\u1255\u1256\u125b");
        KeyboardRow row3 = createRow("\u1270\u1278\u12e8\u1290\u1298\u12a0\u12a8\u12b8\u12c8\u12d8\u12e0", null);
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        row3.keys[6].setOutputText("ኰኲኳኴኵ");
        KeyboardRow row4 = createRow("\u1361\u12f0\u1300\u1308\u1320\u1328\u1330\u1338\u1348\u2264", null);
        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row4.keys[3].setOutputText("\u1318\u1319\u131a\u131b\u131c\u131d\u131e\u131f\u1310\u1312\u1313\u1314\u1315");
        row4.keys[0].repeatable = true;
        row4.keys[0].label = "።";
        row4.keys[0].setOutputText("\u1361\u1363\u1364\u1365\u1366\u1367\u1368");
        row4.keys[row4.keys.length - 1].label = "";
        row4.keys[row4.keys.length - 1].iconResId = R.drawable.sym_keyboard_delete;
        row4.keys[row4.keys.length - 1].scale = 1.5f;
        row4.keys[row4.keys.length - 1].outputText = "";
        row4.keys[row4.keys.length - 1].repeatable = true;
        row4.keys[row4.keys.length - 1].leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        row4.keys[row4.keys.length - 1].setActive(true);
        row4.keys[row4.keys.length - 1].keyCode = Keyboard.KEYCODE_DELETE;
        KeyboardRow row5 = buildRow("\u2264\u272a\u1340\u1350 \u12d0\u1280\u2265", null,false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        row5.keys[0].label = "?12"; // symbols
        row5.keys[0].scale = 1.5f;
        row5.keys[0].outputText = "";
        row5.keys[0].repeatable = true;
        row5.keys[0].keyCode = -17;
        row5.keys[row5.keys.length - 1].label = "";
        row5.keys[row5.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
        row5.keys[row5.keys.length - 1].scale = 1.5f;
        row5.keys[row5.keys.length - 1].outputText = "";
        row5.keys[row5.keys.length - 1].keyCode = 10;
        row5.keys[row5.keys.length - 1].repeatable =true;
        row5.keys[1].repeatable = true;
        row5.keys[1].keyCode = -6;
        row5.keys[1].label = "";
        row5.keys[1].iconResId = R.drawable.ic_action_language;
        row5.keys[1].hasPopup = true;
        row5.keys[1].popupKeys = createRow("∫t", null).keys;
        row5.keys[1].popupKeys[0].keyCode = -472;
        row5.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;
        row5.keys[1].popupKeys[1].keyCode = -93;
        row5.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;
        setActionKey(row5.keys[row5.keys.length - 1]);
        row5.keys[4].setScale( -1.0f);
        row5.keys[4].setActive(true);
        row5.keys[4].repeatable =false;
        row5.keys[4].iconResId = R.drawable.sym_keyboard_space;
        row5.keys[row5.keys.length - 2].setOutputText("\u1288\u128a\u128b\u128c\u128d");
        setSpaceKey(row5.keys[4]);
            addRow(familyRow);
            addRow(row2);
            addRow(row3);
            addRow(row4);
            addRow(row5);


        fillRow(familyRow, getCharOffset() + 0x1361, -1);
    }


    protected void buildTigrinyaRows() {
        setKeyboardMode(602);
        this.setUnlocked(false);
        familyRow = buildRow("01234567፣", null, true, KeyboardRow.RowType.ROW_TYPE_FAMILY);
        familyRow.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        familyRow.keys[familyRow.keys.length - 1].hidden = true;
        familyRow.keys[familyRow.keys.length - 1].repeatable = false;
        familyRow.keys[familyRow.keys.length - 1].setOutputWithPopup("\u1364?", false);
        KeyboardRow row2 = createRow("\u1200\u1208\u1210\u1218\u1228\u1230\u1238\u1240\u1250\u1260", null);
        row2.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row2.keys[7].setOutputText("\u1248\u124a\u124b\u124c\u124d");
        row2.keys[9].setOutputText("\u1268\u1269\u126a\u126b\u126c\u126d\u126e\u126f");
        row2.keys[5].setOutputText("ሠሡሢሣሤሥሦሧ");
        KeyboardRow row3 = createRow("\u1270\u1278\u12e8\u1290\u1298\u12a0\u12a8\u12b8\u12c8\u12d8", null);
        row3.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_CENTER;
        row3.keys[5].setOutputText("ዐዑዒዓዔዕዖ");
        row3.keys[6].setOutputText("ኰኲኳኴኵ");
        KeyboardRow row4 = createRow("\u12e0\u12f0\u1300\u1308\u1320\u1328\u1330\u1338\u1348\u2264", null);
        row4.keys[3].setOutputText("ጐጒጓጔጕ");
        row4.keys[7].setOutputText("\u1340\u1341\u1342\u1343\u1344\u1345\u1346");
        row4.keys[8].setOutputText("\u1350\u1351\u1352\u1353\u1354\u1355\u1356\u1357");
        row4.alignment = KeyboardRow.RowAlignment.ROW_ALIGNMENT_FIT;
        row4.keys[row4.keys.length - 1].label = "";
        row4.keys[row4.keys.length - 1].iconResId = R.drawable.sym_keyboard_delete;
        row4.keys[row4.keys.length - 1].scale = 1.5f;
        row4.keys[row4.keys.length - 1].outputText = "";
        row4.keys[row4.keys.length - 1].leftMargin = FynGeezApp.getInstance().getResources().getDimension(R.dimen.shift_del_margin);
        row4.keys[row4.keys.length - 1].repeatable = true;
        row4.keys[row4.keys.length - 1].setActive(true);
        row4.keys[row4.keys.length - 1].keyCode = Keyboard.KEYCODE_DELETE;
        KeyboardRow row5 = buildRow("\u2264\u272a\u1362 \u1280\u2265", null,false, KeyboardRow.RowType.ROW_TYPE_NORMAL);
        row5.keys[2].label = "።";
        row5.keys[0].label = "?12"; // symbols
        row5.keys[0].scale = 1.5f;
        row5.keys[0].outputText = "";
        row5.keys[0].repeatable = true;
        row5.keys[0].keyCode = -17;
        row5.keys[1].repeatable = true;
        row5.keys[1].keyCode = -6;
        row5.keys[1].popupKeys = createRow("∫t", null).keys;
        row5.keys[1].popupKeys[0].keyCode = -472;
        row5.keys[1].popupKeys[0].iconResId = R.drawable.ic_action_settimg;
        row5.keys[1].popupKeys[1].keyCode = -93;
        row5.keys[1].popupKeys[1].iconResId = R.drawable.ic_theme;
        row5.keys[1].label = "";
        row5.keys[1].iconResId = R.drawable.ic_action_language;
        row5.keys[1].hasPopup = true;
        row5.keys[row5.keys.length - 2].setOutputText("\u1288\u128a\u128b\u128c\u128d");
        row5.keys[row5.keys.length - 1].label = "";
        row5.keys[row5.keys.length - 1].iconResId = R.drawable.sym_keyboard_return;
        row5.keys[row5.keys.length - 1].scale = 1.5f;
        row5.keys[row5.keys.length - 1].outputText = "";
        row5.keys[row5.keys.length - 1].keyCode = 10;
        row5.keys[row5.keys.length - 1].repeatable =true;
        setActionKey(row5.keys[row5.keys.length - 1]);
        row5.keys[3].setScale(-1.0f);
        row5.keys[3].setActive(true);
        row5.keys[3].repeatable =false;
        row5.keys[3].iconResId = R.drawable.sym_keyboard_space;
        setSpaceKey(row5.keys[3]);

            addRow(familyRow);
            addRow(row2);
            addRow(row3);
            addRow(row4);
            addRow(row5);

        fillRow(familyRow, getCharOffset() + 0x1361, -1);
    }

    @Override
    public void onKey(KeyboardKey key, boolean replacePrevious, float x, float y, int[] possibleCodes) {

        if(hasPendingLayout() && handleKey(key,replacePrevious,x,y,possibleCodes))
            return;
        if (key.getCode() == 0) {
            return;
        }

        this.currentKey = key;
        boolean isGeezKey = isGeezKey(key, -1);

        KeyboardRow owner=key.owner;
        KeyboardRow.RowType rowType = owner!=null?owner.rowType:KeyboardRow.RowType.ROW_TYPE_NORMAL;
        if (isGeezKey && rowType != KeyboardRow.RowType.ROW_TYPE_FAMILY) {
            this.composing = false;
            fillRow(familyRow, key.getCode(), getAltCode((char) key.getCode()));
        }
        this.composing &= !key.hidden;

        if(getActionListener()!=null){getActionListener().onKey(key.getCode(), computeNearbyKeys(key,isGeezKey?-1:x,isGeezKey?y:-1), 0, 0, composing
                && rowType == KeyboardRow.RowType.ROW_TYPE_FAMILY && (previousRowType == null || previousRowType != KeyboardRow.RowType.ROW_TYPE_FAMILY));}

        previousRowType = rowType;
        this.composing = isGeezKey;
    }

    // Start of the secondary character family for a base code, or -1 if there is none.
    public int getAltCode(int code) {
        int c=code-getCharOffset();
        if (c != 0x1240) {
            if (c == 0x1250) {
                return 0x1258;
            }
            if (c == 0x1280) {
                return 0x1286;
            }
            if (c != 0x12a8) {
                if (c != 0x12b8) {
                    if (c != 0x1308) {
                        return -1;
                    }
                    return 0x1310;
                }
                return 0x12c0;
            }
        } else {
            if (getLocale().getLanguage().startsWith("am")) {
                return 0x1250;
            }
            if (getLocale().getLanguage().startsWith("ti")) {
                return 0x1248;
            }
        }
        return c == 0x1240 ? 0x1248 : 0x12b0;
    }


    @Override
    public void buildLayout(){
        super.buildLayout();
         setKeyboardName("geez");
        setKeyboardMode(602);
        setKeyboardName("geez");
        if (getLocale() != null && getLocale().getLanguage().startsWith("ti")) {
            buildTigrinyaRows();
        } else {
            buildAmharicRows();
        }
    }

    private void fillRow(KeyboardRow row, int baseCode,int altcode) {
        int firstChar;
        if (baseCode == 0x1362){
            firstChar = 0x1361;
        }
        else{
            firstChar = baseCode - getCharOffset();
        }

        for (int i = 0; i < 8; i++) {
            row.keys[i].pressed=false;
            if (i == 7) {
                char keyLabel = mapKeyChar((char) firstChar);
                row.keys[i].keyCode =keyLabel;
                row.keys[i].label =String.valueOf( keyLabel);
            } else {
                row.keys[i].label =  ""+(char)(firstChar+ i);
            }
            if(altcode>0)
                row.keys[i].setOutputText(""+(char)(altcode+ i));
            else
                row.keys[i].setOutputText("");
        }
        if (firstChar == 0x1361) {
            row.keys[row.keys.length - 1].label  = "?";
            row.keys[row.keys.length - 1].hidden = false;
            row.keys[row.keys.length - 1].repeatable = false;
            row.keys[row.keys.length - 1].setOutputWithPopup(".\"()/",false);
        } else {
            row.keys[row.keys.length - 1].label  = "፣";
            row.keys[row.keys.length - 1].hidden = true;
            row.keys[row.keys.length - 1].repeatable = false;
            row.keys[row.keys.length - 1].setOutputWithPopup("፤?.\"()/",false);
        }
        if(getListener()!=null)
            getListener().onRowUpdate(row);
    }



    // Character shown on the last key of a family row.
    public static char mapKeyChar(char ch) {
        int b;
        if (ch == 0x1200 || ch == 0x1280) {
            b = 0x128b;
        } else if (ch == 0x1240) {
            b = 0x124b;
        } else if (ch == 0x1250) {
            b = 0x125b;
        } else if (ch == 0x12a8) {
            b = 0x12b3;
        } else if (ch == 0x12b8) {
            b = 0x12c3;
        } else if (ch == 0x1308) {
            b = 0x1313;
        } else if (ch == 0x1340) {
            b = 0x133f;
        } else if (ch == 0x12e8 || ch == 0x12c8 || ch == 0x12d0) {
            b = 0;
        } else {
            b = (ch + '\u0007');
        }
        return (char) b;
    }

    public boolean isGeezKey(KeyboardKey key, int nearbyChar) {
        if (key.getCode() < 0) {
            return false;
        }

        if (key.getCode()== 0x1362){
            return true;}
        if (key.getCode()== 0x1361 ) {
            return false;
        }
            int baseCode = key.getCode()-getCharOffset();
        if((baseCode+getCharOffset())==0x1362){
            return true;}
        for (Integer codeBase : geezBaseCodes) {
            if (baseCode == codeBase) {
                return true;
            }
            if (codeBase + 8 > baseCode) {
                break;
            }
        }
        return false;
    }

    @Override
    public int[] computeNearbyKeys(KeyboardKey key, float x, float y) {
        if(key.owner==null)return new int[]{key.getCode()};
        int primaryCode = key.getCode();
        if (this.currentKey != null && primaryCode >= 4000) {
            keyCodes = new int[8];
            int firstChar = x < 0 ? primaryCode : (int)y;
            for (int i = 0; i < keyCodes.length; i++) {
                keyCodes[i] = firstChar + i;
            }
            int p = indexOf(keyCodes, primaryCode);
            if (p < 0) {
                return new int[]{key.getCode()};
            }

            firstChar = keyCodes[0];
            keyCodes[0] = key.getCode();
            keyCodes[p] = firstChar;
            return keyCodes;
        }
        return null;


    }

    @Override
    public void dispatchKey(KeyboardKey primaryKey, int[] keyCodes, boolean replacePrevious,float x, float y) {
        onKey(primaryKey,replacePrevious,x,y,keyCodes);
    }
    @Override
    protected boolean handleKey(KeyboardKey primaryKey, boolean replacePrevious,float x, float y, int[] keyCodes){
        if(primaryKey.getCode() == -46){
            reload();
            return true;
        }
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        final SharedPreferences.Editor edit=prefs.edit();
        final int code=primaryKey.keyCode;
        boolean canShowAlert=getActionListener()!=null||getActionListener() instanceof EthiopicIME;
        int allowedCount=prefs.getInt("geez_layout_dont_show_warning",0);
        if(!(allowedCount>=3)&&primaryKey.keyCode!=0&&canShowAlert){
            AlertDialog.Builder builder = new AlertDialog.Builder(FynGeezApp.getInstance());
            builder.setTitle("ያርጋግጡ ... ("+(allowedCount+1)+")")
                    .setMessage("\ud83d\udd14 \u12e8\u12a0\u121b\u122d\u129b \u134a\u12f5\u120e\u127d \u12a0\u1240\u121b\u1218\u1325(Layout) \u12a5\u1295\u12f2\u1240\u12e8\u122d \u12ed\u1348\u120d\u130b\u1209?\n\n\ud83d\udd34 \u12a8\u1240\u12e8\u1229 \u1260\u1283\u120b \u12ab\u120d\u1270\u1218\u1278\u12ce\u1275 \u12a5\u1295\u12f0\u1308\u1293 \u12a5\u12da\u1205 \u1266\u1273 \u1270\u1218\u120d\u1235\u12cd \u12e8\u1218\u1300\u1218\u122a\u12eb\u12cd\u1295 (SIMPLE- \u1200\u1208\u1210\u1218) \u12e8\u121a\u1208\u12cd\u1295 \u12ed\u121d\u1228\u1321\u1362")
                    .setPositiveButton("ቀይር", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edit.putString("geez_layout", code + "");
                            edit.apply();
                            setVariant(code);
                            reload();

                        }
                    })
                    .setNegativeButton("ተመለስ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reload();
                        }
                    });
            builder.setNeutralButton("\u12a5\u1295\u12f0\u130d\u1293 \u12a0\u1275\u1320\u12ed\u1240\u129d", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    edit.putInt("geez_layout_dont_show_warning",3).apply();
                }
            });
            AlertDialog alert = builder.create();
            boolean shown = GeezUiUtils.showDialogForIme(alert, (EthiopicIME) getActionListener());
            if (shown) {
                edit.putInt("geez_layout_dont_show_warning", allowedCount+1).apply();
            }
        }
        else{
            edit.putString("geez_layout",""+code);
            edit.apply();
            setVariant(code);
            reload();
        }
        return true;

    }
}
