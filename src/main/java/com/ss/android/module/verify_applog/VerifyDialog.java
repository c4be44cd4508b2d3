/*
 * Dialog in which a tester sets a user name, picks one demand from a list fetched from the server,
 * and starts log verification for it. onCreate inflates the layout, wires the buttons and asks
 * VerifyManager for the demand list, which onDemandList puts into the RecyclerView. Checking a row
 * makes VerifyManager fetch that demand's events. onEventsLoaded then applies them through
 * VerifyManager.applyDemand and closes the dialog. Unchecking a row or an event-fetch error turns
 * verification off through EventsSenderBridge.
 */
package com.ss.android.module.verify_applog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.module.verify.R;

import java.util.ArrayList;
import java.util.List;

public class VerifyDialog extends Dialog implements VerifyManager.DemandListCallback, VerifyManager.EventCallback, DemandAdapter.ItemCheckListener {

    private Context context;
    private RecyclerView demandRecycler;
    private List<DemandItem> demands;
    private DemandAdapter adapter;
    private TextView nameText;
    private EditText nameEdit;
    private View confirmButton;
    private View modifyButton;

    /**
     * Static, so the checkbox state carries over to the next dialog instance. In this code it is
     * only read to initialise the checkbox.
     */
    private static boolean forceFilterEnabled = false;
    /**
     * Static, so it is shared across dialog instances. confirmName sets it and modifyName clears
     * it.
     */
    private static String userName;
    private String inputName;
    private CheckBox forceFilterBox;
    private Button clearButton;

    public VerifyDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public void setInitialName(String user) {
        this.inputName = user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout parent= (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_applog_verify_test, null, false);
        setContentView(parent);
        Window window = getWindow();
        // With no window the method stops here, so no views are bound and no demand list is
        // requested.
        if(window == null){
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        demandRecycler = (RecyclerView) findViewById(R.id.appplog_verify_recycler_view);
        demands = new ArrayList<>();
        // onDemandList mutates this same list in place and then calls notifyDataSetChanged.
        adapter = new DemandAdapter(demands, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        demandRecycler.setAdapter(adapter);
        demandRecycler.setLayoutManager(layoutManager);


        nameText = (TextView) findViewById(R.id.nameText);
        nameEdit = (EditText) findViewById(R.id.nameEdit);

        confirmButton = findViewById(R.id.nameConfirm);
        modifyButton = findViewById(R.id.nameModify);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmName(false);
            }
        });

        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyName();
            }
        });

        forceFilterBox = (CheckBox) findViewById(R.id.force_filter);
        forceFilterBox.setChecked(forceFilterEnabled);
        forceFilterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast.makeText(context, "重新选择需求后生效~", Toast.LENGTH_SHORT).show();
                forceFilterEnabled = isChecked;
            }
        });

        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyManager.getInstance().clearPreferences(context);
                resetNameInput();
            }
        });

        // A name passed to showDialog is confirmed right away in setup mode, which saves it
        // through VerifyManager.setUser without a toast.
        if (!TextUtils.isEmpty(inputName)) {
            nameEdit.setText(inputName);
            nameText.setText(inputName);
            confirmName(true);
        }

        // Passing false lets VerifyManager answer synchronously from its in-memory list when one
        // is already loaded.
        VerifyManager.getInstance().fetchDemandList(false, this);
    }

    /**
     * setup is true only for the initial name from onCreate; in that case the text and edit fields
     * keep their visibility. An empty field shows a toast and stores nothing, but the closing
     * branch still runs: it hides the confirm button in setup mode and the modify button
     * otherwise.
     */
    private void confirmName(boolean setup) {
        String nameInput = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(nameInput)) {
            if (!setup) {
                nameText.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);

                nameText.setText(nameInput);
                Toast.makeText(context, "设置用户: " + nameInput, Toast.LENGTH_SHORT).show();
            }
            modifyButton.setVisibility(View.VISIBLE);
            userName = nameInput;
            inputName = nameInput;
            VerifyManager.setUser(context, inputName);
        } else {
            Toast.makeText(context, "名字不能为空!!!", Toast.LENGTH_SHORT).show();
        }
        if (setup) {
            confirmButton.setVisibility(View.GONE);
        } else {
            modifyButton.setVisibility(View.GONE);
        }
    }

    private void modifyName() {
        userName = null;
        resetNameInput();
        modifyButton.setVisibility(View.GONE);
    }

    /**
     * Returns the name row to edit mode. It does not clear the static userName, so isNameValid can
     * still pass after a reset.
     */
    private void resetNameInput() {
        nameText.setVisibility(View.GONE);
        nameEdit.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        modifyButton.setVisibility(View.GONE);
        nameEdit.setText("");
        modifyButton.setVisibility(View.GONE);
    }

    /**
     * Besides returning false, an empty userName switches the row back to edit mode so the tester
     * can type a name.
     */
    @Override
    public boolean isNameValid() {
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(context, "请输入用户名!!!", Toast.LENGTH_SHORT).show();
            resetNameInput();
            return false;
        }
        return true;
    }

    @Override
    public void onItemChecked(int index, boolean checked) {
        if (checked) {
            // index must be a valid position in demands. The events may arrive synchronously from
            // the cache or later on the main thread.
            DemandItem item = demands.get(index);
            VerifyManager.getInstance().fetchDemandEvents(item, false, this);
        } else {
            // disable verification
            EventsSenderBridge.setVerifyEnabled(false);
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(context, "获取需求列表失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDemandList(List<DemandItem> list) {

        if (com.bytedance.common.utility.collection.b.a(list)) {
            return;
        }
        for (DemandItem item : list) {
            String id = item.name;
            // Moves the first item with this reserved name to the front. The break is required:
            // after removing from the list inside a for-each, the next iteration would throw
            // ConcurrentModificationException.
            if ("RD测试专用".equals(id)) {
                list.remove(item);
                list.add(0, item);
                break;
            }
        }
        demands.clear();
        demands.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventsLoaded(DemandItem demandItem, DemandResponse response) {
        Toast.makeText(context, "开始验证需求: " + demandItem.name, Toast.LENGTH_SHORT).show();
        // Passes the application context, which applyDemand forwards to EventsSenderBridge when
        // debug mode is on.
        VerifyManager.applyDemand(context.getApplicationContext(), demandItem, response, inputName);
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onEventsError(DemandItem demandItem, String error) {
        Toast.makeText(context, "获取事件列表失败: " + demandItem.name, Toast.LENGTH_SHORT).show();
        // After a failed event fetch, verification is left disabled.
        EventsSenderBridge.setVerifyEnabled(false);
    }
}
