/*
 * Shows one filtered view of the task list in a ListView. onCreateView inflates the layout and
 * calls setData, which picks a shared static list from GlobalData by the status argument and wraps
 * it in a TaskAdapter. fresh then only redraws that adapter. The lifecycle overrides report the
 * start and end of each step to FragmentMonitor around the super call.
 */
package com.chinaums.dhjt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.adapter.TaskAdapter;
import com.chinaums.dhjt.model.business.TaskData;
import com.welvilio.fragment.FragmentMonitor;
import com.welvilio.interact.InteractiveService;

import java.util.ArrayList;

/**
 * 任务列表的一页：参数status为-1(全部)、03(已完成)、02(未完成)
 */
public class TaskFragment extends Fragment {
    private ListView listView;
    private TaskAdapter adapter;
    // 性能监控：Fragment生命周期的起止由此报给FragmentMonitor(代替构建期插桩)
    private final FragmentMonitor monitor = FragmentMonitor.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        monitor.recordCreate(InteractiveService.getCurrentActivityName(), this);
        super.onCreate(savedInstanceState);
        monitor.recordCreateEnd(InteractiveService.getCurrentActivityName(), this);
    }

    @Override
    public void onStart() {
        monitor.recordStart(InteractiveService.getCurrentActivityName(), this);
        super.onStart();
        monitor.recordStartEnd(InteractiveService.getCurrentActivityName(), this);
    }

    @Override
    public void onResume() {
        monitor.recordResume(InteractiveService.getCurrentActivityName(), this);
        super.onResume();
        monitor.recordResumeEnd(InteractiveService.getCurrentActivityName(), this);
    }

    @Override
    public void onPause() {
        monitor.recordPause(InteractiveService.getCurrentActivityName(), this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        monitor.recordSetUserVisibleHint(InteractiveService.getCurrentActivityName(), this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        monitor.recordSetUserVisibleHintEnd(InteractiveService.getCurrentActivityName(), this, isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_task, container, false);
        listView = (ListView) root.findViewById(R.id.fragment_task_lv);
        setData();
        return root;
    }

    public void setData() {
        // Before onCreateView sets listView, this does nothing, so an early call has no effect
        // until the view exists.
        if (listView != null) {
            adapter = new TaskAdapter(getActivity(), getList());
            listView.setAdapter(adapter);
        }
    }

    public void fresh() {
        // This only redraws and does not call getList again, so a GlobalData field replaced with a
        // new list object shows only after setData.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private ArrayList<TaskData> getList() {
        // getArguments must have been set, or this throws NullPointerException; a missing status
        // key gives null and falls through to the full list.
        String status = getArguments().getString("status");
        // Example: 03 returns the finished list, 02 the unfinished one, and -1 or any other value
        // the full list.
        if ("03".equals(status)) {
            return GlobalData._taskData_finished;
        } else if ("02".equals(status)) {
            return GlobalData._taskData_unfinished;
        }
        return GlobalData._taskData_all;
    }
}
