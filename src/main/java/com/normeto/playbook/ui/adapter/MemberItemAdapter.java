/*
 * Lists store members with an avatar, a display name and a second line. The second line shows
 * either how many times the member opened content or when they joined. The mode flag is set in the
 * constructor and can be changed together with the data through updateItems. Join times arrive as
 * Unix seconds and become a relative label or a yyyy/MM/dd date.
 */
package com.normeto.playbook.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.normeto.playbook.R;
import com.normeto.playbook.base.CommonAdapter;
import com.normeto.playbook.model.StoreMember;
import com.normeto.playbook.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Store Member List Adapter
 */
public class MemberItemAdapter extends CommonAdapter<StoreMember> {

    /**
     * Chooses the second line: the open count when true, the join time when false.
     */
    private boolean isShowMemberOpens;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE);

    public MemberItemAdapter(Context context, List<StoreMember> storeMembers, boolean isShowMemberOpens) {
        super(context, storeMembers, R.layout.store_member_item);
        this.isShowMemberOpens = isShowMemberOpens;
    }

    @Override
    public void renderItemView(ViewHolder holder, final StoreMember member) {
        ImageView userImage = holder.getView(R.id.user_image);
        TextView userName = holder.getView(R.id.user_name);
        TextView joinAt = holder.getView(R.id.join_at);

        ViewUtil.loadImage(getContext(), member.getHeadImgUrl()).into(userImage);
        String name = member.getNickname();
        // With an alias, the name shows as the alias followed by the nickname in parentheses, for
        // example "Alias(nick)".
        if (!TextUtils.isEmpty(member.getAlias())) {
            name = member.getAlias() + String.format("(%s)", name);
        }
        userName.setText(name);
        if (isShowMemberOpens) {
            int openNum = member.getOpenNum();
            // A count of zero or less shows the never-opened string.
            if (openNum > 0) {
                joinAt.setText(getResources().getString(R.string.store_owner_member_open_num, openNum));
            } else {
                joinAt.setText(R.string.store_owner_member_open_never);
            }
        } else {
            joinAt.setText(getJoinedFormat(member.getJoinedAt()));
        }
    }

    private String getJoinedFormat(int joinedAtSec) {
        String joinedText;
        long currTime = System.currentTimeMillis();
        // Widened to long before multiplying so the millisecond value cannot overflow int.
        long joinedAtMSec = ((long) joinedAtSec) * 1000;
        long deltaTime = currTime - joinedAtMSec;

        // A join less than five minutes ago shows as "just now".
        if (deltaTime < 5 * 60 * 1000){
            // five minutes
            joinedText = getResources().getString(R.string.store_owner_member_join_now);
        } else if (deltaTime < 3 * 24 * 60 * 60 * 1000) {
            // 3d
            Calendar calendar = Calendar.getInstance();
            int currDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(joinedAtMSec);
            int joinedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Compares only the day-of-month numbers within the three-day window. A join 30 hours
            // ago on the previous day gives 1, which shows as yesterday. Across a month boundary
            // the difference can be negative and falls through to the plain date.
            int deltaDay = currDayOfMonth - joinedDayOfMonth;
            switch (deltaDay) {
                case 0:
                    joinedText = getResources().getString(R.string.store_owner_member_join_today);
                    break;
                case 1:
                    joinedText = getResources().getString(R.string.store_owner_member_join_yesterday);
                    break;
                default:
                    joinedText = mFormat.format(new Date(joinedAtMSec));
                    break;
            }
        } else {
            joinedText = mFormat.format(new Date(joinedAtMSec));
        }

        return joinedText;
    }

    /**
     * Sets the mode before the base update so the refreshed rows use the new mode.
     */
    public void updateItems(List<StoreMember> storeMembers, boolean isShowMemberOpens) {
        this.isShowMemberOpens = isShowMemberOpens;
        super.updateItems(storeMembers);
    }
}
