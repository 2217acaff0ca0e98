/*
 * Lists the categories of one kind, expense or income, chosen by the kind field, and lets the user
 * add, rename or delete them through dialogs. build creates the two kind chips and a fresh list
 * container, then fillList fills it from repo.categories. Switching kind, saving or deleting hands
 * a newly built view to act.setContentViewForScreen instead of refilling the old one. New
 * categories are created under the current kind with a null color, while edits pass the existing
 * color back unchanged.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Models;

/** Categories manager: expense + income categories, add/edit/delete. */
public class CategoriesScreen extends Screen {

    /**
     * Either "expense" or "income". It is passed as is to repo.categories and repo.createCategory
     * and decides which chip shows as selected.
     */
    private String kind = "expense";
    /**
     * Replaced on every build, so fillList fills whichever container build created last and must
     * not run before build.
     */
    private LinearLayout list;

    public CategoriesScreen(MainActivity activity) {
        super(activity);
    }

    @Override
    public View build() {
        LinearLayout screen = page();
        screen.addView(topBar("الفئات", "مصروفات ومصادر إيراد",
                iconAction(R.drawable.ic_add, v -> editDialog(null)), backButton()));
        LinearLayout content = content();

        LinearLayout seg = Ui.row(act, Gravity.CENTER_VERTICAL);
        TextView ex = Ui.chip(act, "فئات المصروفات", "expense".equals(kind));
        // Switching kind rebuilds the whole view, not just the list, so the chips' selected states
        // are redrawn too.
        ex.setOnClickListener(v -> { kind = "expense"; act.setContentViewForScreen(build()); });
        seg.addView(ex);
        TextView inc = Ui.chip(act, "مصادر الإيراد", "income".equals(kind));
        Ui.margin(inc, 6, 0, 0, 0);
        inc.setOnClickListener(v -> { kind = "income"; act.setContentViewForScreen(build()); });
        seg.addView(inc);
        content.addView(seg);

        list = Ui.column(act);
        Ui.margin(list, 0, 12, 0, 0);
        content.addView(list);
        fillList();

        screen.addView(scroller(content));
        return screen;
    }

    private void fillList() {
        list.removeAllViews();
        // Each returned category gets one clickable row. Default and archived ones are labeled in
        // the meta text rather than filtered out here.
        for (final Models.Category c : repo.categories(kind, true)) {
            LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_card);
            int pad = Ui.dp(act, 12);
            row.setPadding(pad, pad, pad, pad);

            View dot = new View(act);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(parseColor(c.color));
            dot.setBackground(g);
            dot.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(act, 12), Ui.dp(act, 12)));
            row.addView(dot);

            LinearLayout info = Ui.column(act);
            info.addView(Ui.text(act, c.name, 14, R.attr.c_text, true));
            // For example, a default, unarchived category with 3 transactions gives "3 حركة ·
            // افتراضية".
            String meta = c.txnCount + " حركة"
                    + (c.isDefault ? " · افتراضية" : "")
                    + (c.archived ? " · مؤرشفة" : "");
            TextView m = Ui.text(act, meta, 11.5f, R.attr.c_text_muted, false);
            Ui.margin(m, 0, 2, 0, 0);
            info.addView(m);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Ui.margin(info, 10, 0, 10, 0);
            row.addView(info);

            row.addView(Ui.icon(act, R.drawable.ic_edit, R.attr.c_text_muted, 18));
            row.setClickable(true);
            row.setOnClickListener(v -> editDialog(c));
            Ui.margin(row, 0, 0, 0, 8);
            list.addView(row);
        }
    }

    /**
     * Falls back to the same gray when the color is null or Color.parseColor throws on a string it
     * cannot read; 0xFF7A7A7A is that gray with full alpha.
     */
    private int parseColor(String s) {
        try {
            return android.graphics.Color.parseColor(s == null ? "#7A7A7A" : s);
        } catch (RuntimeException e) {
            return 0xFF7A7A7A;
        }
    }

    /**
     * A null category means create. Otherwise the name is prefilled and a Delete button leads to
     * confirmDelete.
     */
    private void editDialog(final Models.Category existing) {
        LinearLayout form = Ui.column(act);
        int pad = Ui.dp(act, 8);
        form.setPadding(pad, pad, pad, pad);
        final EditText name = new EditText(act);
        name.setHint("اسم الفئة");
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setTextColor(Ui.color(act, R.attr.c_text));
        name.setHintTextColor(Ui.color(act, R.attr.c_text_muted));
        if (existing != null) name.setText(existing.name);
        name.setBackgroundResource(R.drawable.bg_field);
        name.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        form.addView(name);

        TextView note = Ui.text(act, "الفئة تُستخدم في نموذج المصروف أو الإيراد مباشرة.",
                11.5f, R.attr.c_text_muted, false);
        Ui.margin(note, 2, 8, 2, 0);
        form.addView(note);

        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(existing == null ? "فئة جديدة" : "تعديل الفئة")
                .setView(form)
                .setPositiveButton("حفظ", (d, w) -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) { toast("اكتب اسم الفئة"); return; }
                    try {
                        if (existing == null) {
                            repo.createCategory(kind, n, null);
                            toast("تمت إضافة الفئة");
                        } else {
                            // Only the name changes here; the category's existing color is passed
                            // back as is.
                            repo.updateCategory(existing.id, n, existing.color);
                            toast("تم حفظ التعديل");
                        }
                        act.setContentViewForScreen(build());
                    } catch (RuntimeException e) {
                        toast("تعذّر الحفظ: " + e.getMessage());
                    }
                })
                .setNegativeButton("إلغاء", null);
        if (existing != null) {
            b.setNeutralButton("حذف", (d, w) -> confirmDelete(existing));
        }
        b.show();
    }

    private void confirmDelete(final Models.Category c) {
        // The message depends on txnCount: a category in use is described as archived and hidden,
        // an unused one as deleted for good.
        new AlertDialog.Builder(act)
                .setTitle("حذف الفئة: " + c.name)
                .setMessage(c.txnCount > 0
                        ? "هذه الفئة مستخدمة في " + c.txnCount + " حركة. سيتم أرشفتها "
                                + "وإخفاؤها من النماذج، وستبقى حركاتها كما هي."
                        : "لا توجد حركات تستخدم هذه الفئة، وسيتم حذفها نهائيًا.")
                .setPositiveButton("حذف", (d, w) -> {
                    boolean archived = repo.deleteCategory(c.id);
                    // The toast reads a true return from deleteCategory as archived and false as
                    // permanently deleted.
                    toast(archived ? "تمت أرشفة الفئة" : "تم حذف الفئة");
                    act.setContentViewForScreen(build());
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }
}
