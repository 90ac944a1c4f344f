// Stand-in for the Cosmic platform's ICloseCallBack: receives the event when a form shown with a callback closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent closedCallBackEvent);
}
