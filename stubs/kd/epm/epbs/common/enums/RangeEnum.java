// Stand-in for the EPM base module's RangeEnum: member ranges (the member only, with its direct children, with all descendants).
package kd.epm.epbs.common.enums;

import java.util.function.Consumer;

import kd.epm.epbs.common.model.bean.MemberBean;

public enum RangeEnum {
    ONLY(10) {
        @Override
        void walk(MemberBean member, Consumer<MemberBean> consumer) {
            consumer.accept(member);
        }
    },
    DIRECTSUB(20) {
        @Override
        void walk(MemberBean member, Consumer<MemberBean> consumer) {
            consumer.accept(member);
            member.getChildren().forEach(consumer);
        }
    },
    ALL(90) {
        @Override
        void walk(MemberBean member, Consumer<MemberBean> consumer) {
            consumer.accept(member);
            member.getChildren().forEach(child -> walk(child, consumer));
        }
    };

    /** Visits the members of a range around a member. */
    @FunctionalInterface
    public interface MemberIter {
        void get(MemberBean member, Consumer<MemberBean> consumer);
    }

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    abstract void walk(MemberBean member, Consumer<MemberBean> consumer);

    public int getIndex() {
        return index;
    }

    /** Iterates the range; a missing member yields nothing. */
    public MemberIter getIter() {
        return (member, consumer) -> {
            if (member != null) {
                walk(member, consumer);
            }
        };
    }

    /** The range of a stored index; ONLY when unknown. */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return ONLY;
    }
}
