// Stand-in for the Cosmic platform's AbstractFormPlugin: base of form plugins, reaching the view, its model, controls and page cache.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    @Override
    public void setView(IFormView formView) {
        this.view = formView;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.getControl(key);
    }
}
