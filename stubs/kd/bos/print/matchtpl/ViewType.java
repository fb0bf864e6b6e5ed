// Stand-in for the platform's print view type: printing from a list or from a bill.
package kd.bos.print.matchtpl;

public enum ViewType {
    LIST, BILL
}
