/*
 * A text picker. A header holds a status icon, a single-line input and a confirm button, and below
 * it a ListView of candidate texts, each paired with a flag in selectedFlags. The texts list and
 * that array must stay index-aligned: addTests appends and rebuilds the flags, and addText inserts
 * at the head and shifts the flags by one. Clicking a row toggles its flag and reports onSelected
 * or onUnselected. Confirming sends the trimmed input to onInputComplete; the text joins the list
 * only if the caller then calls addText.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本选择视图
 *
 */
public class SelectTextView extends RelativeLayout {

    /**
     * Holds the outer texts list by reference and reads the outer selectedFlags for each row, so
     * both must have matching lengths before the list draws.
     */
    class SelectAdapter extends BaseAdapter {
        private List<String> items;

        public SelectAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row of icon plus label is built once and its children cached in a ViewHolder tag.
         * Recycled rows are only rebound, taking the icon and text color from
         * selectedFlags[position].
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                RelativeLayout itemView = new RelativeLayout(getContext());

                // The same id is reused in every row, because RIGHT_OF resolves only among
                // siblings inside one RelativeLayout.
                int iconId = 10000;

                LayoutParams iconParams = new RelativeLayout.LayoutParams(ScreenUtil.dpiToPx(25), ScreenUtil.dpiToPx(25));
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                holder.icon = new ImageView(getContext());
                holder.icon.setId(iconId);
                holder.icon.setPadding(ScreenUtil.dpiToPx(5), 0, 0, 0);
                itemView.addView(holder.icon, iconParams);

                LayoutParams labelParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                labelParams.addRule(RelativeLayout.RIGHT_OF, iconId);
                holder.label = new TextView(getContext());
                holder.label.setPadding(ScreenUtil.dpiToPx(10), 0, 0, 0);
                itemView.addView(holder.label, labelParams);

                convertView = itemView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(items.get(position));
            // A flag of 1 means selected. Any other value draws the row as unselected.
            if (selectedFlags[position] == 1) {
                holder.icon.setImageBitmap(selectedBitmap);
                holder.label.setTextColor(Color.parseColor("#FF7F24"));
            } else {
                holder.icon.setImageBitmap(unselectedBitmap);
                holder.label.setTextColor(Color.parseColor("#8C8C8C"));
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    public interface SelectTextListener {
        public void onInputBefore(String text);

        public void onInputAfter(String text);

        public void onInputComplete(String text);

        public void onSelected(int position, String text);

        public void onUnselected(int position, String text);
    }

    /**
     * Ids for header parts, so that the RIGHT_OF, ALIGN_TOP and BELOW rules can refer to them.
     */
    private int iconId = 10010;
    private int inputId = 10011;
    private int listId = 10012;
    private int headerId = 10013;

    private Bitmap selectedBitmap;
    private Bitmap unselectedBitmap;
    /**
     * The press image is shown while the input holds non-blank text, and the normal image
     * otherwise.
     */
    private Bitmap pressBitmap;
    private Bitmap normalBitmap;

    private ImageView leftIcon;
    private EditText inputEdit;
    private ImageView confirmIcon;
    private ListView textList;
    private SelectAdapter adapter;

    /**
     * Candidate texts, with those from addText at the front. The adapter holds this same list
     * object.
     */
    private List<String> texts;

    /**
     * One entry per text, 1 for selected and 0 otherwise. It stays null until addTests or addText
     * runs.
     */
    private int[] selectedFlags;

    private SelectTextListener listener = null;
    private Toast toast;

    public SelectTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public SelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SelectTextView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Bitmaps are loaded first because the header icons are set from them during construction. The
     * header is pinned to the top and the list fills the space below it.
     */
    private void initViews(Context context) {
        loadBitmaps();

        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtil.dpiToPx(40));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        RelativeLayout header = new RelativeLayout(context);
        header.setId(headerId);
        addView(header, params);

        LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ScreenUtil.dpiToPx(25), ScreenUtil.dpiToPx(25));
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        leftIcon = new ImageView(getContext());
        leftIcon.setId(iconId);
        leftIcon.setPadding(ScreenUtil.dpiToPx(5), 0, 0, 0);
        leftIcon.setImageBitmap(unselectedBitmap);
        // Only changes the icon and redraws the rows. Selection flags and the listener are left
        // alone.
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                leftIcon.setImageBitmap(selectedBitmap);
                adapter.notifyDataSetChanged();
            }
        });
        header.addView(leftIcon, leftParams);

        LayoutParams editParams = new RelativeLayout.LayoutParams(
                ScreenUtil.dpiToPx(200), ScreenUtil.dpiToPx(35));
        editParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        editParams.addRule(RelativeLayout.RIGHT_OF, iconId);
        editParams.setMargins(ScreenUtil.dpiToPx(10), 0, 0, 0);
        inputEdit = new EditText(context);
        inputEdit.setId(inputId);
        inputEdit.setHint("输入文字");
        inputEdit.setHintTextColor(Color.parseColor("#FF7F24"));
        inputEdit.setSingleLine();
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(12));
        inputEdit.setGravity(Gravity.CENTER_VERTICAL);
        inputEdit.setFocusable(true);
        // onTextChanged mirrors whether the trimmed input is blank onto both icons. The before and
        // after hooks pass the raw text to the listener.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (text.length() == 0) {
                    confirmIcon.setImageBitmap(normalBitmap);
                    leftIcon.setImageBitmap(unselectedBitmap);
                } else {
                    confirmIcon.setImageBitmap(pressBitmap);
                    leftIcon.setImageBitmap(selectedBitmap);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onInputBefore(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onInputAfter(s.toString());
                }
            }
        });
        header.addView(inputEdit, editParams);

        LayoutParams confirmParams = new RelativeLayout.LayoutParams(
                ScreenUtil.dpiToPx(50), ScreenUtil.dpiToPx(31));

        confirmParams.addRule(ALIGN_TOP, inputId);
        confirmParams.addRule(RelativeLayout.RIGHT_OF, inputId);
        confirmParams.setMargins(ScreenUtil.dpiToPx(5), 0, 0, 0);
        confirmIcon = new ImageView(context);
        confirmIcon.setImageBitmap(normalBitmap);
        confirmIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Does nothing without a listener. Both the length limit and the duplicate check use the
        // untrimmed text, while the listener receives the trimmed text. For example, " abc" passes
        // the duplicate check even when "abc" exists, and arrives as "abc". The field is cleared
        // after blank or completed input, and kept after a refusal.
        confirmIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    String text = inputEdit.getText().toString();
                    if (text.length() > 20) {
                        showToast("自定义文本长度不可以超过20哟~");
                        return;
                    }
                    if (text.trim().length() > 0) {
                        if (texts.contains(text)) {
                            showToast("文案已存在");
                            return;
                        }
                        listener.onInputComplete(text.trim());
                    }
                    inputEdit.setText("");
                }
            }
        });
        header.addView(confirmIcon, confirmParams);

        texts = new ArrayList<String>();
        adapter = new SelectAdapter(texts);

        LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listParams.addRule(RelativeLayout.BELOW, headerId);
        textList = new ListView(context);
        textList.setId(listId);
        textList.setAdapter(adapter);
        textList.setDividerHeight(0);
        // Toggles the flag at position, redraws the rows, and then reports the new state to the
        // listener.
        textList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedFlags[position] == 1) {
                    selectedFlags[position] = 0;
                } else {
                    selectedFlags[position] = 1;
                }
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    if (selectedFlags[position] == 1) {
                        listener.onSelected(position, texts.get(position));
                    } else {
                        listener.onUnselected(position, texts.get(position));
                    }
                }
            }
        });
        addView(textList, listParams);
    }

    private void loadBitmaps() {
        selectedBitmap = SharePageRes.selectedBm;
        unselectedBitmap = SharePageRes.unselectedBm;
        pressBitmap = SharePageRes.pressBtnBm;
        normalBitmap = SharePageRes.normalBtnBm;
    }

    /**
     * Null or empty input is ignored. The texts are appended, a fresh adapter is set on the same
     * list, and selectedFlags is replaced by a new array of the full size. Earlier selections are
     * therefore reset and only the first text is selected. For example, an empty view given three
     * texts ends with flags {1,0,0}.
     */
    public void addTests(List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        texts.addAll(list);
        this.adapter = new SelectAdapter(texts);
        textList.setAdapter(adapter);
        selectedFlags = new int[texts.size()];
        selectedFlags[0] = 1;
    }

    /**
     * Inserts at the head and builds a flags array one longer, with selected at 0 and the old
     * flags shifted right by one, so positions stay aligned. For example, flags {1,0} plus a new
     * text with selected 0 give {0,1,0}. The scroll to the top runs 200 ms after this call,
     * following the notifyDataSetChanged below.
     */
    public void addText(String text, int selected) {
        if (text == null) {
            return;
        }
        this.texts.add(0, text);
        int[] newArray = new int[texts.size()];
        newArray[0] = selected;
        if (selectedFlags != null) {
            for (int index = 0; index < selectedFlags.length; ++index) {
                newArray[(index + 1)] = selectedFlags[index];
            }
        }
        selectedFlags = newArray;
        postDelayed(new Runnable() {
            public void run() {
                SelectTextView.this.textList.setSelection(0);
            }
        }, 200);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the flag of the first matching text without notifying the listener. Returns false
     * when the text is absent.
     */
    public boolean unselect(String text) {
        if (texts.contains(text)) {
            int index = texts.indexOf(text);
            selectedFlags[index] = 0;
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Only this field is cleared. The adapter keeps its own reference to the same list.
     */
    public void release() {
        texts = null;
    }

    public void setSelectTextListener(SelectTextListener listener) {
        this.listener = listener;
    }

    /**
     * Reuses a single Toast, so a new message replaces the current one instead of queuing another.
     */
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }
}
