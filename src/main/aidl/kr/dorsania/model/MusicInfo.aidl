package kr.dorsania.model;

parcelable MusicInfo;
