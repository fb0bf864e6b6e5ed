// Stand-in for the platform's matched print template: the template's id.
package kd.bos.print.matchtpl;

public class MatcherTpl {
    private final String tplId;

    public MatcherTpl(String tplId) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatcherTpl && tplId.equals(((MatcherTpl) o).tplId);
    }

    @Override
    public int hashCode() {
        return tplId.hashCode();
    }
}
