// Stand-in for the Cosmic platform's AbstractListPlugin: base of list form plugins.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
