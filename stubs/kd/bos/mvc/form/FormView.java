// Stand-in for the Cosmic platform's FormView: an open page keeping its parameter, model, controls, shown forms and messages; no UI.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<IFormView> sentActions = new ArrayList<>();
    private LocaleString formTitle;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this(formShowParameter, model, null);
    }

    public FormView(FormShowParameter formShowParameter, IDataModel model, IFormView parentView) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        if (this.formShowParameter.getPageId() == null) {
            this.formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parentView != null && this.formShowParameter.getParentPageId() == null) {
            this.formShowParameter.setParentPageId(parentView.getPageId());
        }
        if (this.formShowParameter.getRootPageId() == null) {
            this.formShowParameter.setRootPageId(parentView != null
                    ? parentView.getFormShowParameter().getRootPageId() : this.formShowParameter.getPageId());
        }
        this.model = model;
        this.parentView = parentView;
        SessionManager.getCurrent().put(this);
    }

    /** Host: places a control on the page under its key. */
    public <T extends Control> T addControl(String key, T control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parentView != null ? parentView : getView(formShowParameter.getParentPageId());
    }

    /** Opens the form: keeps the parameter and registers the child page. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // In this stub the form is only recorded and registered as a child view with no model; the
        // platform opens the form on the client.
        shownForms.add(parameter);
        new FormView(parameter, null, this);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub, whereas on the platform it sets how long the message
        // stays shown.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    /** Messages shown on the page, each prefixed with its kind (tip:, error:, success:). */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            // In this stub the flags are only kept for isVisible; the platform sends the
            // visibility change to the client page.
            visible.put(key, value);
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
    }

    @Override
    public void updateView(String key) {
        // In this stub the key is only logged; the platform refreshes that control on the client.
        updatedKeys.add(key);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.formTitle = title;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentActions.add(view);
    }

    @Override
    public void close() {
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
    }
}
