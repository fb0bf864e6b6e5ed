// Stand-in for the platform's form plug-in, the listener of a form's events.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
