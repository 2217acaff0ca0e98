/*
 * The transactions tab: a search field that sets TxnFilter.text, a filter button whose menu sets the
 * other TxnFilter fields (type, account, category, payment method, date range, sort), type chips,
 * and the rows that Repo.search returns. The filter lives on the screen, so it survives a rebuild.
 */
package com.melmevan.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models.Account;
import com.melmevan.data.Models.Category;
import com.melmevan.data.Models.Txn;
import com.melmevan.data.Models.TxnFilter;

import java.util.List;

/** List, search and filter of the transactions. */
public class TxListScreen extends Screen {
    /**
     * TYPES and TYPE_LABELS are parallel arrays, so chip i shows TYPE_LABELS[i] and writes
     * TYPES[i] into filter.type. The null at index 0 stands for no type filter, and the first chip
     * is the one shown selected when filter.type is null.
     */
    private static final String[] TYPES = {null, "expense", "income", "transfer"};
    private static final String[] TYPE_LABELS = {"الكل", "مصروف", "دخل", "تحويل"};
    /**
     * choose passes the picked label index straight into PAY_KEYS, so these two arrays must keep
     * the same order and length; picking index 0 writes null and clears the payment filter.
     */
    private static final String[] PAY_KEYS = {null, "cash", "card", "wallet", "bank", "other"};
    private static final String[] PAY_LABELS = {"الكل", "نقدًا", "بطاقة", "محفظة إلكترونية", "تحويل بنكي", "أخرى"};
    /**
     * SORT_LABELS[i] picks SORTS[i]; "date_desc" is also the value the reset in filterMenu writes
     * back.
     */
    private static final String[] SORTS = {"date_desc", "date_asc", "amount_desc", "amount_asc"};
    private static final String[] SORT_LABELS = {"الأحدث", "الأقدم", "الأكبر مبلغًا", "الأصغر مبلغًا"};

    /**
     * The filter is kept on the screen instance, not in the views, so every act.reload() rebuild
     * reads the same choices back into the search field and the chips.
     */
    private final TxnFilter filter = new TxnFilter();
    /**
     * Points at the column made by the latest build(); fill() only ever empties and refills this
     * column.
     */
    private LinearLayout list;

    public TxListScreen(MainActivity a) { super(a); }

    @Override public View build() {
        LinearLayout root = page();
        root.addView(topBar("الحركات", null, iconAction(R.drawable.ic_filter, v -> filterMenu()), null));
        LinearLayout body = content();
        EditText search = new EditText(act);
        search.setHint("بحث في الوصف أو الطرف أو الملاحظات");
        search.setBackgroundResource(R.drawable.bg_field);
        search.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        search.setSingleLine(true);
        // The saved text is written before the watcher is added, so restoring it does not fire
        // afterTextChanged and run a second search.
        if (filter.text != null) search.setText(filter.text);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Text that is empty after trimming is stored as null, so typing only spaces means
                // no text filter. Each change refills just the result list rather than reloading
                // the page, so the field being typed in is not rebuilt.
                filter.text = s.toString().trim().isEmpty() ? null : s.toString().trim();
                fill();
            }
        });
        body.addView(search);
        LinearLayout chips = Ui.row(act, Gravity.CENTER_VERTICAL);
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i];
            // A chip is selected when its type equals filter.type, with null matching null for the
            // first chip.
            View chip = Ui.chip(act, TYPE_LABELS[i], type == null ? filter.type == null : type.equals(filter.type));
            // The tap reloads the whole page rather than calling fill(), so the chip row is
            // rebuilt with the new selection.
            chip.setOnClickListener(v -> { filter.type = type; act.reload(); });
            Ui.margin(chip, 0, 8, 6, 0);
            chips.addView(chip);
        }
        body.addView(chips);
        list = Ui.column(act);
        body.addView(list);
        // The list is assigned and attached before the first fill(), because fill() writes into
        // it.
        fill();
        root.addView(scroller(body));
        return root;
    }

    private void fill() {
        // Earlier rows are dropped first, so the list shows only the latest search result.
        list.removeAllViews();
        List<Txn> txns = repo.search(filter);
        // An empty result shows the empty-state view instead of an empty card.
        if (txns.isEmpty()) {
            list.addView(Ui.emptyState(act, R.drawable.ic_list, "لا توجد حركات", "غيّر البحث أو الفلتر"));
            return;
        }
        LinearLayout card = Ui.card(act);
        for (Txn t : txns) card.addView(txnRow(t));
        list.addView(card);
    }

    private void filterMenu() {
        String[] items = {"الحساب", "التصنيف", "طريقة الدفع", "الفترة", "الترتيب", "مسح الفلتر"};
        new AlertDialog.Builder(act).setTitle("فلتر").setItems(items, (d, which) -> {
            switch (which) {
                case 0: {
                    List<Account> accounts = repo.accounts(true);
                    String[] names = new String[accounts.size() + 1];
                    names[0] = "الكل";
                    for (int i = 0; i < accounts.size(); i++) names[i + 1] = accounts.get(i).name;
                    // names[0] is the "all" entry, so a picked index i maps to accounts.get(i -
                    // 1). For example, picking 2 filters on the second account, and picking 0
                    // clears accountId.
                    choose(names, i -> filter.accountId = i == 0 ? null : accounts.get(i - 1).id);
                    break;
                }
                case 1: {
                    List<Category> cats = repo.categories(null, true);
                    String[] names = new String[cats.size() + 1];
                    names[0] = "الكل";
                    for (int i = 0; i < cats.size(); i++) names[i + 1] = cats.get(i).name;
                    // The same one-place offset applies here: index 0 clears categoryId, and any
                    // other index selects cats.get(i - 1).
                    choose(names, i -> filter.categoryId = i == 0 ? null : cats.get(i - 1).id);
                    break;
                }
                case 2: choose(PAY_LABELS, i -> filter.paymentMethod = PAY_KEYS[i]); break;
                case 3: choose(new String[]{"الكل", "هذا الشهر", "آخر ٣٠ يومًا"}, i -> {
                    long today = Dates.todayStart();
                    // "This month" starts at the start of day 1 of the current month. "Last 30
                    // days" starts 29 days before today's start, so today and the 29 days before
                    // it make 30.
                    filter.fromDate = i == 0 ? null : i == 1 ? Dates.startOfDay(Dates.today().withDayOfMonth(1)) : today - 29L * 86_400_000L;
                    // The end is the last millisecond of today, today + 86,400,000 − 1. Index 0
                    // clears both ends.
                    filter.toDate = i == 0 ? null : today + 86_400_000L - 1;
                }); break;
                case 4: choose(SORT_LABELS, i -> filter.sort = SORTS[i]); break;
                default:
                    // The chained assignments set every optional field to null, including text, so
                    // the rebuilt search field comes back empty.
                    filter.type = filter.text = filter.paymentMethod = null;
                    filter.accountId = filter.categoryId = filter.fromDate = filter.toDate = null;
                    filter.sort = "date_desc";
                    act.reload();
            }
        }).show();
    }

    /**
     * Shows the labels, passes the picked index to pick, and then reloads the page. The reload
     * makes the chips, the search field and the list all reflect the changed filter.
     */
    private void choose(String[] labels, java.util.function.IntConsumer pick) {
        new AlertDialog.Builder(act).setItems(labels, (d, i) -> { pick.accept(i); act.reload(); }).show();
    }
}
