/*
 * Named group that collects DeviceTask objects in the order they are added; add returns the group
 * so calls can be chained.
 */
package galbetia.matrix.privatization.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务组    这里面放的是任务
 */
public class DeviceTaskGroup {

    private String id;

    private String name;

    /**
     * Starts empty so add never meets null; getTasks hands out this same list, so changes made
     * through it change the group.
     */
    private List<DeviceTask> tasks = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DeviceTaskGroup setName(String name) {
        this.name = name;
        return this;
    }

    public List<DeviceTask> getTasks() {
        return tasks;
    }

    public DeviceTaskGroup(String name) {
        this.name = name;
    }

    /**
     * 添加设备任务
     * @param task
     * @return  返回任务组
     */
    public DeviceTaskGroup add(DeviceTask task) {
        this.tasks.add(task);
        return this;
    }

}
