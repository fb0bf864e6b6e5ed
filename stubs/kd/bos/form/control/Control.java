// Stand-in for the platform's form control.
package kd.bos.form.control;

public class Control {
}
