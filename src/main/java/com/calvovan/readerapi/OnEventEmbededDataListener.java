package com.calvovan.readerapi;

import com.calvovan.readerapi.model.TDModel;

import java.util.List;

/**
 * 监听器<br>
 * Listens for the embeded data
 */
public interface OnEventEmbededDataListener
{
    /**
     * 获取标签的附加数据<br>
     * Obtain additional data from tags
     *
     * @param tdModels 附加数据队列
     */
    void onEventTdData(List<TDModel> tdModels);
}
