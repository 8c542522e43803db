/*
 * Workspace tools screen whose only work is binding ButterKnife views in setContentAndFindViews;
 * the scene and logic steps are empty.
 */
package com.garbenor.gocom.activity.workspace;

import butterknife.ButterKnife;

import com.garbenor.base.BaseActivityRevision;

public class WorkSpaceToolsActivity extends BaseActivityRevision{
	@Override
	public void setContentAndFindViews() {
		ButterKnife.bind(this);
	}

	@Override
	public void setScene() {
		
	}
	
	@Override
	public void setLogicProcess() {

	}
}
