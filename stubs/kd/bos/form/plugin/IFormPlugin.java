// Stand-in for the Cosmic platform's IFormPlugin: a form plugin bound to a view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView formView);

    IFormView getView();
}
