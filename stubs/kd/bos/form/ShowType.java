// Stand-in for the Cosmic platform's ShowType: how a form is opened (modal, in a container, in a new tab, ...).
package kd.bos.form;

public enum ShowType {
    Modal,
    NonModal,
    InContainer,
    InCurrentForm,
    MainNewTabPage,
    NewTabPage,
    Floating
}
