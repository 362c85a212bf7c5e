/*
 * Keeps one page index in LiveData; getIndex returns -1 until setIndex has stored a value.
 */
package com.pelvara.chromesender;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {
    private MutableLiveData<Integer> mIndex = new MutableLiveData<>();

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public int getIndex() {
        if (mIndex.getValue() != null)
            return mIndex.getValue();
        else
            return -1;
    }

}
