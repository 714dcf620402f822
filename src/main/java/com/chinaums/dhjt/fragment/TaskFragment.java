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

import java.util.ArrayList;

/**
 * 任务列表的一页：参数status为-1(全部)、03(已完成)、02(未完成)
 */
public class TaskFragment extends Fragment {
    private ListView listView;
    private TaskAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_task, container, false);
        listView = (ListView) root.findViewById(R.id.fragment_task_lv);
        setData();
        return root;
    }

    public void setData() {
        if (listView != null) {
            adapter = new TaskAdapter(getActivity(), getList());
            listView.setAdapter(adapter);
        }
    }

    public void fresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private ArrayList<TaskData> getList() {
        String status = getArguments().getString("status");
        if ("03".equals(status)) {
            return GlobalData._taskData_finished;
        } else if ("02".equals(status)) {
            return GlobalData._taskData_unfinished;
        }
        return GlobalData._taskData_all;
    }
}
