package com.example.calculadorabar.data
