package com.velrilia.entity;

/**
 * 课程动作进度事件：EventsEntity 的 process 列表项。No caller reads its fields; the player
 * parses events through data.event.ProcessEvent instead.
 */
public class ProcessEntity {
}
