// Stand-in for the platform's confirm box kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
