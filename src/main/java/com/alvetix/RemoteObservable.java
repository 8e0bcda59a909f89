package com.alvetix;

/**
 * Marker with no methods: BaseActivity registers the usermode receiver only for activities that
 * implement it.
 */
public interface RemoteObservable {
    /*
    * 需要订阅远程开关变更的类，实现改接口
    * 并监听"action.efire.usermode.change"广播
    * 获取远程开关参数取值：used (true 开启，false关闭)
    * 开启时：
    * 1、TopActivity不是FunctionActivity
    * （1）打开FunctionActivity，回任务栈顶
    * （2）重写方法 userModeRestoreTop
    * 2、重写方法 userModeRestoreAny
    *关闭时只重写方法userModeRestoreAny
    * */
}
